/*
 * start checks the thread through BaseFlow's guard, then hands the config's getVic value to
 * HyprMxManager.fire.
 */
package com.obrorio.android.flow;

import com.obrorio.android.hyprmx.HyprMxManager;

/**
 * Shows the HyprMX offer of the flow; must start on the task queue thread.
 */
public final class HyprMxFlow extends BaseFlow {
  private final ContainerConfig config;
  private final HyprMxManager hyprMxManager;

  public HyprMxFlow(ContainerConfig config, HyprMxManager hyprMxManager) {
    this.config = config;
    this.hyprMxManager = hyprMxManager;
  }

  @Override
  protected final void start() {
    getGuard().checkThread();
    hyprMxManager.fire(config.getVic());
  }
}
