/*
 * Takes the same six arguments as WebFlow and overrides only createIntent. All other web flow
 * behaviour is inherited, and the container opens in WebContainerPopupActivity.
 */
package com.obrorio.android.flow;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.event.Event;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;

/**
 * Only the target activity differs from WebFlow. FlowFactory builds this for POPUP configs.
 */
public final class PopupFlow extends WebFlow {
  public PopupFlow(Context context, PopupConfig config, UrlBuilder store,
                   FlowScheduler scheduler, FlowFactory factory, Event flowData) {
    super(context, config, store, scheduler, factory, flowData);
  }

  @Override
  protected Intent createIntent() {
    return new Intent(context, WebContainerPopupActivity.class);
  }
}
