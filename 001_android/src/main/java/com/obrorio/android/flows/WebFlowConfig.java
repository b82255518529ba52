/*
 * FlowConfig for web containers. It adds flow and navbar UrlConfigs, built once in the constructor
 * from container_config.urls, and an allowed orientation that is read from container_config on
 * each call. The nested enum turns the stored orientation string into a value that WebFlow passes
 * on as an Intent extra.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;

public class WebFlowConfig extends FlowConfig {
  private static final String CONFIG_KEY_FLOW = "flow";
  private static final String CONFIG_KEY_NAVBAR = "navbar";

  public enum AllowedOrientation {
    PORTRAIT("portrait"), LANDSCAPE("landscape");

    private String value;

    private AllowedOrientation(String value) {
      this.value = value;
    }

    /**
     * Exact, case-sensitive match; a missing or unrecognised string yields null.
     */
    public static AllowedOrientation resolve(String value) {
      for (AllowedOrientation o : AllowedOrientation.values()) {
        if (o.value.equals(value)) {
          return o;
        }
      }
      return null;
    }

    public String getValue() {
      return value;
    }
  }

  private static final String CONFIG_KEY_ALLOWED_ORIENTATION = "allowed_orientations";
  private UrlConfig containerUrlConfig;
  private UrlConfig navbarUrlConfig;
  private UrlConfig ackUrlConfig;


  public WebFlowConfig(JsonInterface node) {
    super(node);
    JsonInterface urls =
      node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getJson
        (CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}");

    // Unlike the parent's ack and impression configs, these use "{}" defaults, so both UrlConfigs
    // always exist, even when they are built from empty objects.
    JsonInterface nodeFlowUrl = urls.getJson(CONFIG_KEY_FLOW, "{}");
    JsonInterface nodeNavbarUrl = urls.getJson(CONFIG_KEY_NAVBAR, "{}");
    containerUrlConfig = new UrlConfig(nodeFlowUrl);
    navbarUrlConfig = new UrlConfig(nodeNavbarUrl);
  }


  public UrlConfig getContainerFlowUrlConfig() {
    return containerUrlConfig;
  }

  public UrlConfig getContainerNavbarUrlConfig() {
    return navbarUrlConfig;
  }

  public AllowedOrientation getAllowedOrientation() {
    // The key is plural, but it is read as a single string and resolved to at most one
    // orientation.
    String orientation = node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").getString
      (CONFIG_KEY_ALLOWED_ORIENTATION, null);

    return AllowedOrientation.resolve(orientation);
  }

  public WebFlowConfig cloneConfig() {
    // Overridden so that clones keep the WebFlowConfig type and rebuild their URL configs from the
    // cloned node.
    return new WebFlowConfig(node.cloneFiltered(getPaths()));
  }
}
