/*
 * Adds what a web container needs: flow and navbar URL sets, an allowed orientation, and named
 * selector flows, all under container_config. Missing URL sections default to an empty object, so
 * both URL sets are always built. The selector and orientation getters read storage on each call.
 */
package com.obrorio.android.flow;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfiguration;

/**
 * Full screen flow configuration.
 */
public class FullscreenConfig extends ContainerConfig {

  static public enum Orientation {
    PORTRAIT("portrait"),
    LANDSCAPE("landscape");

    private String value;

    Orientation(String value) {
      this.value = value;
    }

    /**
     * Matches exactly and returns null for absent or unknown values, so "landscape" gives
     * LANDSCAPE but "Landscape" gives null.
     */
    static public Orientation fromValue(String value) {
      for (Orientation o : Orientation.values()) {
        if (o.value.equals(value))
          return o;
      }
      return null;
    }

    public final String getValue() {
      return value;
    }

  }

  /* urls keys */
  static private final String flowKey = "flow";
  static private final String navbarKey = "navbar";
  static private final String allowedOrientationsKey = "allowed_orientations";
  static private final String selectorFlowsKey = "selector_flows";

  private UrlConfiguration navbarUrls;
  private UrlConfiguration flowUrls;
  private UrlConfiguration spareUrls;

  /**
   * Constructs a new FullscreenConfig from json
   * @param data configuration json
   */
  public FullscreenConfig(JsonInterface data) {
    super(data);

    JsonInterface isec = data.getSection("container_config", "{}");

    JsonInterface urlData = isec.getSection("urls", "{}");

    JsonInterface localData = urlData.getSection(flowKey, "{}");

    JsonInterface navbar = urlData.getSection(navbarKey, "{}");

    this.flowUrls = new UrlConfiguration(localData);
    this.navbarUrls = new UrlConfiguration(navbar);
  }

  public final UrlConfiguration getFlowUrls() {
    return flowUrls;
  }

  public final UrlConfiguration getNavbarUrls() {
    return navbarUrls;
  }

  /**
   * Returns an empty section for an unlisted name, so use hasSelectorFlow to tell a missing flow
   * from an empty one.
   */
  public final JsonInterface getSelectorFlow(String name) {
    return storage.getSection("container_config", "{}")
      .getSection(selectorFlowsKey, "{}")
      .getSection(name, "{}");
  }

  public final boolean hasSelectorFlows() {
    return storage.getSection("container_config", "{}")
            .containsKey(selectorFlowsKey);
  }

  public final boolean hasSelectorFlow(String name) {
    return storage.getSection("container_config", "{}")
      .getSection(selectorFlowsKey, "{}")
      .containsKey(name);
  }

  /**
   * WebFlow passes this serialised section to preloaded views, and also to the intent when
   * selector flows exist.
   */
  public final String getConfigJson() {
    return storage.getSection("container_config", "{}").toJsonString();
  }

  public final Orientation getOrientation() {
    String orientation = storage.getSection("container_config", "{}").getString(allowedOrientationsKey, null);
    return Orientation.fromValue(orientation);
  }

  /**
   * Creates a copy of this configuration.
   */
  public FullscreenConfig copyFullscreen() {
    return new FullscreenConfig(this.storage.fromJson(null));
  }

  /**
   * Creates a copy of this configuration.
   */
  @Override
  public ContainerConfig copy() {
    // Delegating to copyFullscreen lets a subclass that overrides it be copied as its own type.
    return this.copyFullscreen();
  }
}
