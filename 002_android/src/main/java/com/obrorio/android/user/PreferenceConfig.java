package com.obrorio.android.user;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Set;

import org.json.JSONObject;

public final class PreferenceConfig extends BaseConfiguration {
  public PreferenceConfig(JsonInterface storage) {
    super(storage);
  }

  public final Set<String> getKeys() {
    return this.storage.keys();
  }

  /**
   * Returns null for a missing key, not an empty string.
   */
  public final synchronized String getValue(String key) {
    return this.storage.getString(key, null);
  }

  public final synchronized void setValue(String key, String value) {
    this.storage.putString(key, value);
  }

  private PreferenceConfig copy() {
    return new PreferenceConfig(this.storage.fromJson(null));
  }

  /**
   * No defaults; getJsonObject() returns null and copy() passes null.
   */
  @Override
  public final JSONObject toJsonObject() {
    return null;
  }
}
