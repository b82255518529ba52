/*
 * Popup variant of WebFlow with the same trigger logic and extras; only createIntent differs,
 * targeting WebContainerPopupActivity instead.
 */
package com.obrorio.android.flows;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

public class WebFlowPopup extends WebFlow{
  public WebFlowPopup(Context ctx, WebFlowPopupConfig config, UrlManager urlManager) {
    super(ctx, config, urlManager);
  }

  protected Intent createIntent() {
    return new Intent(ctx, WebContainerPopupActivity.class);
  }
}
