/*
 * Read-only view of one display-info JSON object: typed getters for title, description, button
 * label, image URL and vc reward, plus a raw lookup by any key.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.JsonInterface;

public class TouchpointInfo {
  //config keys----------------------------------------------------------------
  private static final String CONFIG_KEY_TITLE = "title";
  private static final String CONFIG_KEY_DESCR = "description";
  private static final String CONFIG_KEY_VC_REWARD = "vc_amount";
  private static final String CONFIG_KEY_IMAGE_URL = "image_url";
  private static final String CONFIG_KEY_BUTTON_LABEL = "button_label";

  private JsonInterface data;

  public TouchpointInfo(JsonInterface jsonInterface) {
    this.data = jsonInterface;
  }
  
  /**
   * Reads go through the object returned by cloneFiltered(null) on the other instance's data, not
   * through that instance's own field.
   */
  public TouchpointInfo(TouchpointInfo ti) {
	this.data = ti.data.cloneFiltered(null);
  }

  public String getTitle() {
    // Every string getter returns null when its key is missing, and getVcReward returns 0.
    return data.getString(CONFIG_KEY_TITLE, null);
  }

  public String getButtonLabel() {
    return data.getString(CONFIG_KEY_BUTTON_LABEL, null);
  }

  public String getDescription() {
    return data.getString(CONFIG_KEY_DESCR, null);
  }

  public int getVcReward() {
    return data.getInteger(CONFIG_KEY_VC_REWARD, 0);
  }

  public String getImageUrl() {
    return data.getString(CONFIG_KEY_IMAGE_URL, null);
  }

  public Object get(String key) {
    // Returns the raw stored value, or null when the key is absent.
    return data.get(key, null);
  }
}
