/*
 * Wraps one flow's JSON node: container type, vic, ttl, availability flag, display info, ack and
 * impression URL configs, and a subflows child keyed by oid. The ack and impression UrlConfigs are
 * built once in the constructor, while the other getters read the node on every call. The methods
 * that update, erase or read subflow data call ObrorioThread.check() first. They share a per-oid
 * cache of OfferVideoDataConfig, which updateSubflows and eraseSubflows reset. FlowFactory reads
 * the container type to choose the subclass.
 */
package com.obrorio.android.flows;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.events.TouchpointInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.video.OfferVideoDataConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class FlowConfig extends ComponentConfig {
  protected static final String CONFIG_KEY_TTL = "ttl";
  protected static final String CONFIG_KEY_VIC = "vic";
  protected static final String CONFIG_KEY_SUBFLOWS = "subflows";
  protected static final String CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS = "subflows_last_updated_ts";
  protected static final String CONFIG_KEY_CONTAINER = "container";
  protected static final String CONFIG_KEY_TOUCHPOINT_INFO = "mobile_display_info";
  protected static final String CONFIG_KEY_IS_AVAILABLE = "is_available";

  protected static final String CONFIG_KEY_CONTAINER_CONFIG = "container_config";
  protected static final String CONFIG_KEY_CONTAINER_CONFIG_URLS = "urls";
  protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_ACK = "ack";
  protected static final String CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION = "impression";

  protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION = "offer_rotation";
  protected static final String CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA =
    "video_trailer_data";

  enum ContainerType {
    FULLSCREEN("fullscreen"), POPUP("popup"), VIDEO("video");

    String value;

    private ContainerType(String value) {
      this.value = value;
    }

    /**
     * Exact match on the stored string; a missing or unknown container value resolves to null.
     */
    static ContainerType resolve(String value) {
      for (ContainerType t : ContainerType.values()) {
        if (t.value.equals(value)) {
          return t;
        }
      }
      return null;
    }
  }

  @Override
  public JSONObject getPaths() {
    return null;
  }

  private UrlConfig ackUrlConfig;
  private UrlConfig impressionUrlConfig;


  public FlowConfig(JsonInterface node) {
    super(node);
    // Each "{}" default keeps the chain from breaking when container_config or urls is missing.
    // Only the final lookup can return null, and in that case ackUrlConfig stays null.
    JsonInterface ackUrl =
      this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").
        getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}").
        getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_ACK, null);


    if (ackUrl != null) {
      ackUrlConfig = new UrlConfig(ackUrl);
    }

    JsonInterface impressionUrl =
      this.node.getJson(CONFIG_KEY_CONTAINER_CONFIG, "{}").
        getJson(CONFIG_KEY_CONTAINER_CONFIG_URLS, "{}").
        getJson(CONFIG_KEY_CONTAINER_CONFIG_URL_IMPRESSION, null);

    if (impressionUrl != null) {
      impressionUrlConfig = new UrlConfig(impressionUrl);
    }
  }

  //config info related methods------------------------------------------------
  public String getVic() {
    // Falls back to the literal "undefined" when the node has no vic.
    return node.getString(CONFIG_KEY_VIC, "undefined");
  }

  public Integer getTtl() {
    // Returns a boxed Integer so that a missing ttl comes back as null instead of 0.
    return node.getInteger(CONFIG_KEY_TTL, null);
  }

  public void setTtl(int newTtl) {
    node.setInteger(CONFIG_KEY_TTL, newTtl);
  }

  //methods for control attached flows
  public void updateSubflows(JSONObject subflows, long lastRequestTimestamp) {
    getObrorioThread().check();
    // A stored timestamp that matches the argument leaves the node untouched. With 1000 stored, a
    // call with 1000 writes nothing, while a call with 2000 writes both the timestamp and the
    // subflows. The default of -1 makes the first call write.
    long oldLastReqTs = node.getLong(CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS, -1L);
    if (oldLastReqTs != lastRequestTimestamp) {
      node.setLong(CONFIG_KEY_SUBFLOWS_LAST_UPDATED_TS, lastRequestTimestamp);
      node.setJson(CONFIG_KEY_SUBFLOWS, subflows);
    }
    // The cache is cleared even when nothing was written.
    cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
  }

  private ObrorioThread getObrorioThread() {
    return ObrorioThread.getInstance();
  }

  public void eraseSubflows() {
    getObrorioThread().check();
    node.removeChild(CONFIG_KEY_SUBFLOWS);
    cachedOfferVideoData = new HashMap<String, OfferVideoDataConfig>();
  }

  public Set<String> getSubflowOids() {
    JsonInterface subflowsNode = node.getJson(CONFIG_KEY_SUBFLOWS, null);
    if (subflowsNode == null) {
      // A fresh empty set stands for "no subflows child" rather than null.
      return new HashSet<String>();
    }
    return subflowsNode.getKeys();
  }

  /**
   * Maps an oid to its video data config, or to null when the lookup found none. containsKey is
   * used to tell a remembered miss apart from an oid that has not been looked up yet.
   */
  private Map<String, OfferVideoDataConfig> cachedOfferVideoData
    = new HashMap<String, OfferVideoDataConfig>();

  public OfferVideoDataConfig getSubflowOfferVideoDataConfig(String oid) {
    getObrorioThread().check();
    if (cachedOfferVideoData.containsKey(oid)) {
      return cachedOfferVideoData.get(oid);
    }
    // The null entry is stored before the walk, so every early return below leaves a cached miss
    // that lasts until the cache is reset.
    cachedOfferVideoData.put(oid, null);
    // Walks subflows, then oid, then offer_rotation, then video_trailer_data, stopping at the
    // first level that is missing.
    JsonInterface ptr = node.getJson(CONFIG_KEY_SUBFLOWS, null);
    if (ptr == null) {
      return null;
    }
    ptr = ptr.getJson(oid, null);
    if (ptr == null) {
      return null;
    }
    ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION, null);
    if (ptr == null) {
      return null;
    }
    ptr = ptr.getJson(CONFIG_KEY_SUBFLOW_OID_OFFER_ROTATION_VIDEO_DATA, null);
    if (ptr == null) {
      return null;
    }
    OfferVideoDataConfig ret = new OfferVideoDataConfig(ptr);
    cachedOfferVideoData.put(oid, ret);
    return ret;
  }

  public ContainerType getContainerType() {
    return ContainerType.resolve(node.getString(CONFIG_KEY_CONTAINER, null));
  }

  public FlowConfig cloneConfig() {
    // Always builds a plain FlowConfig, so the clone does not keep a subclass type unless that
    // subclass overrides this method.
    return new FlowConfig(node.cloneFiltered(getPaths()));
  }

  public TouchpointInfo getTouchpointInfo() {
    // The contains check is there so that a missing key returns null instead of wrapping the empty
    // "{}" default.
    if (node.contains(CONFIG_KEY_TOUCHPOINT_INFO)) {
      return new TouchpointInfo(
        node.getJson(
          CONFIG_KEY_TOUCHPOINT_INFO,
          "{}"));
    } else {
      return null;
    }
  }

  public UrlConfig getImpressionUrlConfig() {
    return impressionUrlConfig;
  }

  public UrlConfig getAckUrlConfig() {
    return ackUrlConfig;
  }

  public void setIsAvailable(boolean b) {
    node.setBoolean(CONFIG_KEY_IS_AVAILABLE, b);
  }

  public boolean getIsAvailable() {
    // An unset flag reads as false.
    return node.getBoolean(CONFIG_KEY_IS_AVAILABLE, false);
  }
}
