/*
 * Adds no behaviour to WebFlow. It only narrows the config type to FullscreenConfig, and
 * everything else is inherited.
 */
package com.obrorio.android.flow;

import android.content.Context;

import com.obrorio.android.event.Event;
import com.obrorio.android.storage.UrlBuilder;

/**
 * A web flow whose view is built hidden ahead of time (Event preloads it with preLoad(true)).
 */
public class PreRenderFlow extends WebFlow {
  public PreRenderFlow(Context context, FullscreenConfig config, UrlBuilder store,
                       FlowScheduler scheduler, FlowFactory factory, Event flowData) {
    super(context, config, store, scheduler, factory, flowData);
  }
}
