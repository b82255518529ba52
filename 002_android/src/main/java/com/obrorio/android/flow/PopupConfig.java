/*
 * Popup configuration that parses exactly like FullscreenConfig. Both copy methods are overridden
 * so that copies stay PopupConfig instances.
 */
package com.obrorio.android.flow;

import com.obrorio.android.configuration.JsonInterface;

public final class PopupConfig extends FullscreenConfig {

  public PopupConfig(JsonInterface data) {
    super(data);
  }

  private PopupConfig copyPopup() {
    return new PopupConfig(this.storage.fromJson(null));
  }

  @Override
  public final FullscreenConfig copyFullscreen() {
    return this.copyPopup();
  }

  /**
   * Creates a copy of this configuration.
   */
  @Override
  public final ContainerConfig copy() {
    return this.copyPopup();
  }
}
