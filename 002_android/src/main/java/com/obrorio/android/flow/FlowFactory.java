/*
 * Turns container JSON into a typed config and a runnable flow. createConfig reads the container
 * label to pick the config subclass. createFlow switches on the same label to build the matching
 * flow. It uses the context, URL builder and video controller given at construction, plus the
 * AdColony and HyprMX managers set later.
 */
package com.obrorio.android.flow;

import android.content.Context;

import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.event.Event;
import com.obrorio.android.hyprmx.HyprMxManager;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.video.VideoController;

/**
 * FlowFactory create flows with context, store and video manager.
 */
public final class FlowFactory {
  private Context context;
  private AdColonyManager adColonyManager;

  private HyprMxManager hyprMxManager;

  private UrlBuilder store;
  private VideoController videoManager;

  public FlowFactory(Context context, UrlBuilder store, VideoController videoManager) {
    this.context = context;
    this.store = store;
    this.videoManager = videoManager;
  }

  public final void setAdColonyManager(AdColonyManager adColonyManager) {
    this.adColonyManager = adColonyManager;
  }

  public final void setHyprMxManager(HyprMxManager hyprMxManager) {
    this.hyprMxManager = hyprMxManager;
  }

  /**
   * Creates specific flow
   */
  public final BaseFlow createFlow(ContainerConfig config, FlowScheduler scheduler, Event data) {
    // The config must have a known flow type and be the subclass createConfig makes for it,
    // because the fullscreen, popup and video cases cast it. AdColony and HyprMX return null until
    // their manager has been set.
    switch (config.getFlowType()) {
    case FULLSCREEN:
      return new WebFlow(this.context, (FullscreenConfig) config, this.store,
              scheduler, this, data);
      case POPUP:
        return new PopupFlow(context, (PopupConfig) config, store, scheduler, this, data);
    case VIDEO:
      return new VideoFlow(this.videoManager, (VideoConfig) config);
      case ADCOLONY:
          if (adColonyManager == null) {
              return null;
          }
          return new AdColonyFlow(config, adColonyManager);
    case HYPRMX:
        if (hyprMxManager == null) {
            return null;
        }
        return new HyprMxFlow(config, hyprMxManager);
    default:
      return null;
    }
  }

  /**
   * Creates the configuration matching the container type, or null if the type is unknown.
   */
  public static ContainerConfig createConfig(JsonInterface data) {
    // This plain ContainerConfig is parsed only to read the label. A fresh subclass instance is
    // then built from the same data, so a label of "popup" yields a PopupConfig.
    ContainerConfig config = new ContainerConfig(data);

    if (config.getFlowType() == null) {
      return null;
    }

    switch (config.getFlowType()) {
    case FULLSCREEN:
      return new FullscreenConfig(data);
    case POPUP:
      return new PopupConfig(data);
    case VIDEO:
        return new VideoConfig(data);
    case ADCOLONY:
      return new ContainerConfig(data);
      case HYPRMX:
          return new ContainerConfig(data);
    default:
      return null;
    }
  }
}
