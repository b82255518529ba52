package com.obrorio.android.video;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import org.json.JSONObject;

/**
 * Parameters of one video offer. Values may arrive as numbers, booleans or strings, so the typed
 * getters accept several forms.
 */
public class OfferVideoDataConfig extends ComponentConfig {

    private static final String CONFIG_KEY_REQ_DL_URL = "dl_url";
    private static final String CONFIG_KEY_REQ_COMPL_TIME_SECS = "completion_time";
    private static final String CONFIG_KEY_REQ_EXIT_DELAY_SECS = "exit_delay";
    private static final String CONFIG_KEY_REQ_CK_URL = "ck_url";
    private static final String CONFIG_KEY_REQ_CN_URL = "cn_url";
    private static final String CONFIG_KEY_REQ_EC_SLCB = "ec_slcb";
    private static final String CONFIG_KEY_REQ_EC_TO = "ec_to";
    private static final String CONFIG_KEY_REQ_EC_URL = "ec_url";
    private static final String CONFIG_KEY_REQ_EC_CK_URL = "ec_ck_url";
    private static final String CONFIG_KEY_REQ_APP_ID = "app_id";
    private static final String CONFIG_KEY_REQ_USE_CD = "use_cd";
    private static final String CONFIG_KEY_REQ_CD_TEXT = "cd_text";
    private static final String CONFIG_KEY_REQ_TC = "tc";
    private static final String CONFIG_KEY_REQ_EXP_SECS = "exp";
    private static final String CONFIG_KEY_REQ_OID = "oid";

    private static final String CONFIG_KEY_OPT_IS_AVAILABLE = "is_available";
    private static final String CONFIG_KEY_OPT_TOI_URL = "toi_url";
    private static final String CONFIG_KEY_OPT_DURATION_SECS = "duration";

    private static final String[] REQUIRED_PARAMS =
    {
        CONFIG_KEY_REQ_DL_URL,
        CONFIG_KEY_REQ_CK_URL,
        CONFIG_KEY_REQ_CN_URL,
        CONFIG_KEY_REQ_EC_SLCB,
        CONFIG_KEY_REQ_EC_TO,
        CONFIG_KEY_REQ_EC_URL,
        CONFIG_KEY_REQ_EC_CK_URL,
        CONFIG_KEY_REQ_APP_ID,
        CONFIG_KEY_REQ_COMPL_TIME_SECS,
        CONFIG_KEY_REQ_EXIT_DELAY_SECS,
        CONFIG_KEY_REQ_USE_CD,
        CONFIG_KEY_REQ_CD_TEXT,
        CONFIG_KEY_REQ_TC,
        CONFIG_KEY_REQ_EXP_SECS,
        CONFIG_KEY_REQ_OID
    };

    private static final String[] OPTIONAL_PARAMS = {
        CONFIG_KEY_OPT_IS_AVAILABLE,
        CONFIG_KEY_OPT_TOI_URL,
        CONFIG_KEY_OPT_DURATION_SECS
    };

    public OfferVideoDataConfig(JsonInterface node) {
        super(node);
    }

    /**
     * Only checks that every required key is present. Types and values are not checked, and
     * optional keys may be absent.
     */
    public boolean validate() {
        for (String requiredParam : REQUIRED_PARAMS) {
            if (!node.contains(requiredParam)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts a stored integer or a numeric string. For example, "30" gives 30. A key holding
     * neither yields the default.
     */
    private Integer getInt(String key, Integer defaultValue) {
        //We try to get the value as int from the JsonInterface
        Integer ret = node.getInteger(key, null);
        if (ret == null) {
            //If the integer retrieval gave nothing, we try to retrieve as string
            String strret = node.getString(key, null);
            if (strret == null) {
                return defaultValue;
            }
            //Else we convert the string directly to an int; a non-numeric string gives the default
            try {
                ret = Integer.parseInt(strret);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        if (ret == null) {
            return defaultValue;
        }
        return ret;
    }

    /**
     * Tries boolean, then integer, then string. A nonzero integer is true. Any string other than
     * "0" or "false" (trimmed, any case) is true, so "yes" gives true and " FALSE " gives false.
     */
    private Boolean getBoolean(String key, Boolean defaultValue) {
        //Try to retrieve as boolean
        Boolean ret = node.getBoolean(key, null);
        if (ret == null) {
            //if Boolean retrieval failed try integer
            Integer intret = node.getInteger(key, null);
            if (intret == null) {
                //if Integer retrieval from node also failed, try string
                String strret = node.getString(key, null);
                if (strret == null) {
                    //if string retrieval also failed, we dont know such a parameter, return default
                    return defaultValue;
                }
                //Here we know that the param we want exists and its returned as a string,
                //Here we know that the only allowed values for boolean response are: 0, 1, true , false
                strret = strret.toLowerCase().trim();
                return !(strret.equals("0") || strret.equals("false")); //Returns true if strret is any of "1" or "true"
            }
            // Here we know that the param we want exists and its returned as an Integer
            return (intret != 0);
        }
        if (ret == null) {
            return defaultValue;
        }
        return ret;
    }

    private String getString(String key, String defaultVal) {
        return node.getString(key, defaultVal);
    }

    /**
     * @return The node tree defining which parts of the config are persisted
     */
    @Override
    public JSONObject getPaths() {
        // No persisted paths are declared for this config.
        return null;
    }

    /**
     * replaces each occurrence of "%25vic%25" in the string with vic
     */
    private static String replaceVicPlaceholder(String str, String vic) {
        if (str == null || vic == null)
            return str;
        return str.replace("%25vic%25", vic);
    }

    /************************* Required params getters *********************/

    /*
    * Required, default : ""
    * */
    public String getVideoUrl() {
        return getString(CONFIG_KEY_REQ_DL_URL, "");
    }


    /*
    * Required, default : ""
    * */
    public String getAppId() {
        return getString(CONFIG_KEY_REQ_APP_ID, "");
    }


    /*
    * Required, default : ""
    * */
    public String getEcUrl(String vic) {
        String ecUrl = getString(CONFIG_KEY_REQ_EC_URL, "");
        return replaceVicPlaceholder(ecUrl, vic);
    }

    /*
    * Required, default : -1
    * */
    public int getExitDelaySecs() {
        // A value of -1 marks a missing or undelivered value.
        return getInt(CONFIG_KEY_REQ_EXIT_DELAY_SECS, -1);
    }


    /*
    * Required, default : ""
    * */
    public String getTc() {
        return getString(CONFIG_KEY_REQ_TC, "");
    }
    /*
    * Required
    * */
    public String getEcCkUrl(String vic) {
        String ecCkUrl = getString(CONFIG_KEY_REQ_EC_CK_URL, "");
        return replaceVicPlaceholder(ecCkUrl, vic);
    }
    /*
    * Optional, default: ""
    * */
    public String getToiUrl(String vic) {
        String toiUrl = getString(CONFIG_KEY_OPT_TOI_URL, "");
        return replaceVicPlaceholder(toiUrl, vic);
    }

    /*
    * Required, default : ""
    * */
    public String getCkUrl(String vic) {
        String ckUrl = getString(CONFIG_KEY_REQ_CK_URL, "");
        return replaceVicPlaceholder(ckUrl, vic);
    }

    /*
    * Required, default : -1
    * */
    public int getCompletionTimeSecs() {
        return getInt(CONFIG_KEY_REQ_COMPL_TIME_SECS, -1);
    }

    /*
    * Required, default: true
    * */
    public boolean getUseCountdownFlag() {
        return getBoolean(CONFIG_KEY_REQ_USE_CD, true);
    }

    /*
    * Required, default: ""
    * */
    public String getCnUrl(String vic) {
        String ecCkUrl = getString(CONFIG_KEY_REQ_CN_URL, "");
        return replaceVicPlaceholder(ecCkUrl, vic);
    }

    /*
    * Required, default: ""
    * */
    public String getCdText() {
        return getString(CONFIG_KEY_REQ_CD_TEXT, "");
    }

    /*
    * Optional, default: -1
    * */
    public int getDurationSecs() {
        return getInt(CONFIG_KEY_OPT_DURATION_SECS, -1);
    }

    /*
    * Optional, default is passed as the defaultValue argument.
    * */
    public Boolean getIsAvailable(Boolean defaultValue) {
        // Reads a boolean only. Unlike getBoolean, strings such as "1" or "true" are not converted
        // here.
        return node.getBoolean(CONFIG_KEY_OPT_IS_AVAILABLE, defaultValue);
    }

    /**
     * Null removes the key, so a later getIsAvailable returns the caller's default.
     */
    public void setIsAvailable(Boolean newValue) {
        if (newValue == null) {
            node.removeChild(CONFIG_KEY_OPT_IS_AVAILABLE);
        } else {
            node.setBoolean(CONFIG_KEY_OPT_IS_AVAILABLE, newValue);
        }
    }

    public String getOid() {
        return getString(CONFIG_KEY_REQ_OID, "");
    }

    public OfferVideoDataConfig cloneConfig() {
        return new OfferVideoDataConfig(node.cloneFiltered(getPaths()));
    }

    @Override
    public String toJSONString() {
        return node.toJSONString();
    }

    public Integer getExpSecs() {
        // Defaults to 7 * 24 * 3600 = 604800 seconds, one week. The default is not null, so the
        // result is null only if the stored value is.
        return getInt(CONFIG_KEY_REQ_EXP_SECS, 7 * 24 * 3600);
    }
}
