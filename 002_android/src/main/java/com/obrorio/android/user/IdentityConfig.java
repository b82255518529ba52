package com.obrorio.android.user;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds sid and app_id; both getters return an empty string when unset.
 */
public final class IdentityConfig extends BaseConfiguration {
  private static JSONObject defaults;
  private static final String sidKey = "sid";
  private static final String appIdKey = "app_id";

  static {
    defaults = new JSONObject();

    try {
      defaults.put(sidKey, new JSONObject());
      defaults.put(appIdKey, new JSONObject());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * True if either key is present in either object. A key in only one of them is enough.
   */
  public static boolean hasIdentity(JSONObject mem, JSONObject persistent) {
    return mem.has(sidKey) || mem.has(appIdKey) || persistent.has(sidKey) || persistent.has(appIdKey);
  }

  public IdentityConfig(JsonInterface storage) {
    super(storage);
  }

  public final synchronized String getAppId() {
    return this.storage.getString(appIdKey, "");
  }

  public final synchronized void setAppId(String value) {
    this.storage.putString(appIdKey, value);
  }

  public final synchronized String getSid() {
    return this.storage.getString(sidKey, "");
  }

  public final synchronized void setSid(String value) {
    this.storage.putString(sidKey, value);
  }

  /**
   * Built from getJsonObject(), which is the shared static defaults.
   */
  public final IdentityConfig copy() {
    return new IdentityConfig(this.storage.fromJson(this.toJsonObject()));
  }

  @Override
  public final JSONObject toJsonObject() {
    // The same static object for every instance, so changing it affects them all.
    return defaults;
  }
}
