/*
 * Flow that opens the web container activity. On trigger it builds the flow and navbar URLs
 * through UrlManager from its WebFlowConfig, puts them into an Intent with the vic and an optional
 * orientation, and starts the activity from the stored Context. createIntent chooses the activity
 * class and is the hook that WebFlowPopup overrides.
 */
package com.obrorio.android.flows;

import android.content.Context;
import android.content.Intent;

import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.views.webcontainer.WebContainerActivity;

public class WebFlow extends Flow {

  private WebFlowConfig config;
  private Logger logger = Logger.getRootLogger().createChildLogger(this);
  /**
   * Protected so that subclasses can build their own Intent from it.
   */
  protected Context ctx;
  private UrlManager urlManager;

  public WebFlow(
    Context ctx,
    WebFlowConfig config,
    UrlManager urlManager
  ) {
    this.ctx = ctx;
    this.config = config;
    this.urlManager = urlManager;
  }

  /**
   * The URL, vic and orientation extras are added to whatever Intent this returns.
   */
  protected Intent createIntent() {
    return new Intent(ctx, WebContainerActivity.class);
  }

  @Override
  protected void doTrigger() {
    getObrorioThread().check();
    logger.d("trigger");
    String flowUrl = urlManager.buildUrl(config.getContainerFlowUrlConfig());
    String navBarUrl = urlManager.buildUrl(config.getContainerNavbarUrlConfig());
    String vic = config.getVic();

    Intent intent = createIntent();
    intent.putExtra("url", flowUrl);
    intent.putExtra("nav_bar_url", navBarUrl);
    intent.putExtra("vic", vic);


    WebFlowConfig.AllowedOrientation orientation = config.getAllowedOrientation();
    // When no orientation is set, or the value is unknown, the extra is left out entirely rather
    // than sent as null.
    if (orientation != null) {
      intent.putExtra("allowed_orientation", orientation.getValue());
    }

    logger.v("url", flowUrl);
    logger.v("nav_bar_url", navBarUrl);
    logger.v("vic", vic);

    ctx.startActivity(intent);
  }

}
