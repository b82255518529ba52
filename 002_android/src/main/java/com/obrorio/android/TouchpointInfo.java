package com.obrorio.android;

import com.obrorio.android.configuration.JsonInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only view over a JSON config. Missing text fields come back as null and a missing vc_amount
 * as 0.
 */
public class TouchpointInfo {

    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String VC_AMOUNT = "vc_amount";
    private static final String IMAGE_URL = "image_url";
    private static final String BUTTON_LABEL = "button_label";
    private static final String REWARD_NAME = "reward_name";

    private JsonInterface config;
    
    public TouchpointInfo(JsonInterface config) {
        this.config = config;
    }
    
    public TouchpointInfo(TouchpointInfo source) {
        config = source.config.fromJson(null);
    }
    
    /**
     * title of an event
     */
    public String getTitle() {
        return config.getString(TITLE, null);
    }

    /**
     * returns button label
     * @return button label
     */
    public String getButtonLabel() {
        return config.getString(BUTTON_LABEL, null);
    }

    /**
     * description of an event
     */
    public String getDescription() {
        return config.getString(DESCRIPTION, null);
    }

    /**
     * amount of virtual currency earned with this event
     * @return amount of virtual currency
     */
    public int getVcReward() {
        // A missing amount and a real zero reward both give 0.
        return config.getInteger(VC_AMOUNT, 0);
    }

    /**
     * image url of an event
     * @return image url
     */
    public String getImageUrl() {
        return config.getString(IMAGE_URL, null);
    }

    /**
     * reward name
     */
    public String getRewardName() {
        return config.getString(REWARD_NAME, null);
    }

    /**
     * Returns the raw value, or null when the key is absent.
     */
    public Object get(String key) {
        return config.getObject(key, null);
    }

    /**
     * returns map with additional params
     * @return map of all params with values formatted as Strings
     */
    public Map getMap() {
        Map res = new HashMap();
        for (String key : config.keys()) {
            // Values are stringified by concatenation, so 5 becomes "5" and a null value would
            // become "null".
            res.put(key, config.getObject(key, "") + "");
        }
        return res;
    }

}
