/*
 * Maps a flow's container type to concrete classes. createFlowConfig picks the FlowConfig subclass
 * from the JSON, and createFlow picks the matching Flow, handing it the context, UrlManager or
 * VideoManager it needs. createFlow casts the config to the subclass that createFlowConfig makes
 * for the same type, so its configs are expected to come from createFlowConfig.
 */
package com.obrorio.android.flows;

import android.content.Context;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.services.UrlManager;
import com.obrorio.android.video.VideoManager;

public class FlowFactory {
  private Context ctx;
  private UrlManager urlManager;
  private VideoManager videoManager;

  public FlowFactory(final Context ctx,
                     final UrlManager urlManager,
                     final VideoManager videoManager) {
    this.ctx = ctx;
    this.urlManager = urlManager;
    this.videoManager = videoManager;
  }

  public Flow createFlow(FlowConfig config) {

    switch (config.getContainerType()) {
      case FULLSCREEN:
        return new WebFlow(ctx, (WebFlowConfig) config, urlManager);
      case POPUP:
        return new WebFlowPopup(ctx, (WebFlowPopupConfig) config, urlManager);
      case VIDEO:
        return new VideoFlow(videoManager, (VideoFlowConfig) config);
      default:
        //should not happen
        return null;

    }
  }

  public FlowConfig createFlowConfig(JsonInterface currentFlowConfig) {
    // A temporary base config is built only to read the container type; the subclass is then built
    // from the same node. A missing or unknown type falls through and returns null.
    FlowConfig tmpConfig = new FlowConfig(currentFlowConfig);
    if (tmpConfig.getContainerType() != null)
      switch (tmpConfig.getContainerType()) {
        case FULLSCREEN:
          return new WebFlowConfig(currentFlowConfig);
        case POPUP:
          return new WebFlowPopupConfig(currentFlowConfig);
        case VIDEO:
          return new VideoFlowConfig(currentFlowConfig);
      }
    return null;
  }
}
