/*
 * start checks the thread through BaseFlow's guard, then passes the config's getVic value to
 * AdColonyManager.fire.
 */
package com.obrorio.android.flow;

import com.obrorio.android.adcolony.AdColonyManager;

/**
 * Shows the AdColony ad of the flow's zone; must start on the task queue thread.
 */
public final class AdColonyFlow extends BaseFlow {
  private final ContainerConfig config;
  private final AdColonyManager adColonyManager;

  public AdColonyFlow(ContainerConfig config, AdColonyManager adColonyManager) {
    this.config = config;
    this.adColonyManager = adColonyManager;
  }

  @Override
  protected final void start() {
    getGuard().checkThread();
    adColonyManager.fire(config.getVic());
  }
}
