/*
 * Wraps a container's JSON description, kept in the inherited storage, and gives typed reads of
 * it. The constructor parses the ack and impression URL sets and the AdColony and HyprMX sections.
 * Each of those fields stays null when its section is absent. The other getters read storage on
 * each call. Subflows are parsed lazily by getSubflow into a per-instance cache, which setSubflows
 * and clearSubflows discard. Those three methods must run on the task queue's thread. The
 * container key gives the FlowType that FlowFactory switches on.
 */
package com.obrorio.android.flow;

import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.adcolony.AdColonyZoneConfig;
import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.hyprmx.RewardConfig;
import com.obrorio.android.video.OfferConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ContainerConfig extends BaseConfiguration {
  /* container_config keys */
  static private String ttlKey = "ttl";
  static private String vicKey = "vic";
  static private String subflowsKey = "subflows";
  static private String subflowsUpdatedKey = "subflows_last_updated_ts";
  static private String containerKey = "container";
  static private String mobileDisplayInfoKey = "mobile_display_info";
  static private String isAvailableKey = "is_available";
  static private String containerConfigKey = "container_config";
  static private String urlsKey = "urls";
  static private String ackKey = "ack";
  static private String impressionKey = "impression";
  static private String offerRotationKey = "offer_rotation";
  static private String videoTrailerDataKey = "video_trailer_data";

  static private String thirdPartySdksKey = "third_party_sdks";
  static private String adColonyKey = "adcolony";
  static private String hyprMxKey = "hyprmx";

  private UrlConfiguration ackUrls;
  private UrlConfiguration impressionUrls;

  private AdColonyZoneConfig adColonyConfig;
  private RewardConfig hyprMxConfig;

  /**
   * Caches parsed subflows by name. A name mapped to null records a lookup that found nothing, so
   * the JSON is not walked again until the cache is replaced.
   */
  private Map flowCache = new HashMap<String, OfferConfig>();

  /**
   * fromLabel compares labels exactly and case-sensitively, and returns null for a missing or
   * unknown label. For example "popup" gives POPUP, but "Popup" gives null.
   */
  static enum FlowType {
    FULLSCREEN("fullscreen"),
    POPUP("popup"),
    VIDEO("video"),
    ADCOLONY("adcolony"),
    HYPRMX("hyprmx");

    private String label;

    FlowType(String label) {
      this.label = label;
    }

    static FlowType fromLabel(String label) {
      for (FlowType t : FlowType.values()) {
        if (t.label.equals(label))
          return t;
      }
      return null;
    }
  }

  public ContainerConfig(JsonInterface json) {
    super(json);
    JsonInterface urlsJson;

    // Missing sections fall back to an empty object, so the ack and impression lookups below find
    // nothing and leave their fields null.
    urlsJson = storage.getSection(containerConfigKey, "{}").getSection(urlsKey, "{}");

    JsonInterface ackJson = urlsJson.getSection(ackKey, null);
    if (ackJson != null) {
      this.ackUrls = new UrlConfiguration(ackJson);
    }

    JsonInterface impressionJson = urlsJson.getSection(impressionKey, null);
    if (impressionJson != null) {
      this.impressionUrls = new UrlConfiguration(impressionJson);
    }

    // third party sdk section
    JsonInterface thirdPartySdks = storage.getSection(thirdPartySdksKey, null);
    if (thirdPartySdks != null) {
      JsonInterface adColony = thirdPartySdks.getSection(adColonyKey, null);
      if (adColony != null) {
        this.adColonyConfig = new AdColonyZoneConfig(adColony);
      }

      JsonInterface hyprMx = thirdPartySdks.getSection(hyprMxKey, null);
      if (hyprMx != null) {
        hyprMxConfig = new RewardConfig(hyprMx);
      }
    }
  }

  /**
   * Returns "undefined" when the container has no vic entry.
   */
  public final String getVic() {
    return storage.getString(vicKey, "undefined");
  }

  public final AdColonyZoneConfig getAdColonyConfig() {
    return adColonyConfig;
  }

  public final RewardConfig getHyprMxConfig() {
    return hyprMxConfig;
  }

  /**
   * Builds a new TouchpointInfo on each call, or returns null when mobile_display_info is absent.
   */
  public final TouchpointInfo getTouchpointInfo() {
    if (storage.containsKey(mobileDisplayInfoKey)) {
      JsonInterface mdi = storage.getSection(mobileDisplayInfoKey, "{}");
      return new TouchpointInfo(mdi);
    }
    return null;
  }

  public final UrlConfiguration getImpressionUrls() {
    return impressionUrls;
  }

  public final UrlConfiguration getAckUrls() {
    return ackUrls;
  }

  public final void setAvailable(boolean available) {
    storage.putBoolean(isAvailableKey, available);
  }

  public final boolean isAvailable() {
    return storage.getBoolean(isAvailableKey, false);
  }

  public final Integer getTtl() {
    return storage.getInteger(ttlKey, 0);
  }

  /**
   * Stores the given value under the ttl key, so a following getTtl returns it.
   */
  public final void toIndentedString(int ttl) {
    storage.putInteger(ttlKey, ttl);
  }

  /**
   * Drops every cached OfferConfig, including names cached as missing, so getSubflow re-parses
   * from the new JSON.
   */
  public final void setSubflows(JSONObject subflows) {
    TaskQueue.getInstance().checkThread();
    storage.putJsonObject(subflowsKey, subflows);
    this.flowCache = new HashMap<String, OfferConfig>();
  }

  public final void clearSubflows() {
    TaskQueue.getInstance().checkThread();
    storage.remove(subflowsKey);
    this.flowCache = new HashMap<String, OfferConfig>();
  }

  /**
   * Returns an empty set when no subflows are stored.
   */
  public final Set getSubflowNames() {
    JsonInterface subflows = storage.getSection(subflowsKey, null);
    if (subflows == null) {
      return new HashSet<String>();
    }

    return subflows.keys();
  }

  /**
   * Walks subflows.<name>.offer_rotation.video_trailer_data. The null cached first means any step
   * that finds nothing leaves the name cached as missing. For example, a name with no
   * offer_rotation returns null now and on every later call until the cache is reset. A found
   * config replaces that null.
   */
  public final OfferConfig getSubflow(String name) {
    TaskQueue.getInstance().checkThread();

    if (flowCache.containsKey(name)) {
      return (OfferConfig) flowCache.get(name);
    }
    flowCache.put(name, null);

    JsonInterface subflows = storage.getSection(subflowsKey, null);
    if (subflows == null) {
      return null;
    }
    JsonInterface flowSource = subflows.getSection(name, null);
    if (flowSource == null) {
      return null;
    }
    JsonInterface rotation = flowSource.getSection(offerRotationKey, null);
    if (rotation == null) {
      return null;
    }

    JsonInterface trailer = rotation.getSection(videoTrailerDataKey, null);
    if (trailer == null) {
      return null;
    }

    OfferConfig config = new OfferConfig(trailer);
    flowCache.put(name, config);
    return config;
  }

  /**
   * Returns null when the container key is absent or names no known FlowType.
   */
  public final FlowType getFlowType() {
    String flowtypeString = storage.getString(containerKey, null);
    return FlowType.fromLabel(flowtypeString);
  }

  /**
   * Creates a copy of this configuration.
   */
  public ContainerConfig copy() {
    return new ContainerConfig(this.storage.fromJson(null));
  }

  @Override
  public final JSONObject toJsonObject() {

    return null;
  }
}
