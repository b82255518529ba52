package com.obrorio.android;

import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Touchpoint information class
 * <p>
 * <ul>
 * <li>Touchpoint title and description can be located in
 * {@link com.obrorio.android.TouchpointInfo#getTitle()} and
 * {@link com.obrorio.android.TouchpointInfo#getDescription()} respectively</li>
 * <li>All other values can be accessed by looking into
 * {@link com.obrorio.android.TouchpointInfo#getMap()} or via
 * {@link com.obrorio.android.TouchpointInfo#get(String)}.</li>
 * </ul>
 */
public class TouchpointInfo {
    private static final String CONFIG_KEY_TITLE = "title";
    private static final String CONFIG_KEY_DESCR = "description";
    private static final String CONFIG_KEY_VC_REWARD = "vc_amount";
    private static final String CONFIG_KEY_IMAGE_URL = "image_url";
    private static final String CONFIG_KEY_BUTTON_LABEL = "button_label";
    private static final String CONFIG_KEY_REWARD_NAME = "reward_name";
    /**
     * Every getter reads from data on each call and nothing is cached, so results follow the
     * current contents of data.
     */
    private JsonInterface data;

    public TouchpointInfo(JsonInterface jsonInterface) {
        data = jsonInterface;
    }

    public TouchpointInfo(TouchpointInfo ti) {
        // ti must not be null. The copy holds the result of cloneFiltered(null), not ti's own data
        // object.
        data = ti.data.cloneFiltered(null);
    }

    /**
     * Touchpoint title
     *
     * @return touchpoint title, or null if not specified
     */
    public String getTitle() {
        return data.getString(CONFIG_KEY_TITLE, null);
    }

    /**
     * Touchpoint button label
     *
     * @return button label to be used with touchpoint
     */
    public String getButtonLabel() {
        return data.getString(CONFIG_KEY_BUTTON_LABEL, null);
    }

    /**
     * Touchpoint description
     *
     * @return touchpoint's description
     */
    public String getDescription() {
        return data.getString(CONFIG_KEY_DESCR, null);
    }

    /**
     * Returns touchpoint reward that can be used for messaging
     *
     * @return virtual currency amount, or 0 if not specified
     */
    public int getVcReward() {
        // A missing amount reads as 0, so an absent reward and a reward of 0 look the same.
        return data.getInteger(CONFIG_KEY_VC_REWARD, 0);
    }

    /**
     * Returns URL to the icon displaying the virtual currency
     *
     * @return reward icon url or null
     */
    public String getImageUrl() {
        return data.getString(CONFIG_KEY_IMAGE_URL, null);
    }

    /**
     * Reward name of the touchpoint
     *
     * @return reward name, or null if not specified
     */
    public String getRewardName() {
        return data.getString(CONFIG_KEY_REWARD_NAME, null);
    }

    /**
     * Returns the value stored under the given key
     *
     * @param key key of the value to retrieve
     * @return value or null if it is not specified
     */
    public Object get(String key) {
        return data.get(key, null);
    }

    /**
     * Returns map of all key-values specified in touchpoint information
     *
     * @return map of all values in touchpoint
     */
    public Map<String, String> getMap() {
        // A new map is built on each call. Values are turned into text by concatenation, so a
        // stored 25 becomes "25".
        Map<String, String> result = new HashMap<String, String>();
        for (String key : data.getKeys()) {
            String value = "" + data.get(key, "");
            result.put(key, value);
        }
        return result;
    }
}
