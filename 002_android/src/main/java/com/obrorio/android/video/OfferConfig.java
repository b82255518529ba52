package com.obrorio.android.video;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.core.AppUtils;

import org.json.JSONObject;

/**
 * Video offer settings. The offer counts as available only when every required key is present.
 */
public final class OfferConfig extends BaseConfiguration {
  private static final String downloadUrlKey = "dl_url";
  private static final String clickUrlKey = "ck_url";
  private static final String conversionUrlKey = "cn_url";
  private static final String ecClickUrlKey = "ec_ck_url";
  private static final String ecUrlKey = "ec_url";
  private static final String ecSlcbKey = "ec_slcb";
  private static final String ecTimeoutKey = "ec_to";
  private static final String toiUrlKey = "toi_url";
  private static final String appIdKey = "app_id";
  private static final String completionTimeKey = "completion_time";
  private static final String exitDelayKey = "exit_delay";
  private static final String useCdKey = "use_cd";
  private static final String cdTextKey = "cd_text";
  private static final String tcKey = "tc";
  private static final String durationKey = "duration";
  private static final String expKey = "exp";
  private static final String offerIdKey = "oid";
  private static final String availableKey = "is_available";
  /**
   * cd_text is in the list but is enforced only when use_cd is true (see hasRequiredKeys).
   */
  private static final String[] requiredKeys = new String[]{downloadUrlKey, clickUrlKey, conversionUrlKey, ecSlcbKey, ecTimeoutKey, ecUrlKey, ecClickUrlKey, appIdKey, completionTimeKey, exitDelayKey, useCdKey, cdTextKey, tcKey, expKey, offerIdKey};
  private static String[] cachedKeys;

  public OfferConfig(JsonInterface storage) {
    super(storage);
  }

  /**
   * A missing cd_text is tolerated only if isUseCd() is false. Any other missing key fails.
   */
  public final boolean hasRequiredKeys() {
    for(String k : requiredKeys) {
      if(!this.storage.containsKey(k)) {
        if(!cdTextKey.equals(k)) {
          return false;
        }

        if(this.isUseCd()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Accepts an int or a numeric string: "42" gives 42. A non-numeric string gives the default.
   */
  private Integer getIntValue(String key, Integer defaultValue) {
    Integer vr = this.storage.getInteger(key, null);
    if(vr == null) {
      String str = this.storage.getString(key, null);
      if(str == null) {
        return defaultValue;
      }

      try {
        vr = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }

    return vr == null?defaultValue:vr;
  }

  private Boolean getBooleanValue(String key, Boolean defaultValue) {
    return AppUtils.getBooleanSetting(this.storage, key, defaultValue);
  }

  private String getStringValue(String key, String defaultValue) {
    return this.storage.getString(key, defaultValue);
  }

  /**
   * Replaces every "%25vic%25" token. For example "a?v=%25vic%25" with "x" gives "a?v=x". A null
   * url or victim returns url unchanged.
   */
  private static String fillVictim(String url, String victim) {
    return url != null && victim != null?url.replace("%25vic%25", victim):url;
  }

  public final String getDownloadUrl() {
    return this.getStringValue(downloadUrlKey, "");
  }

  public final String getAppId() {
    return this.getStringValue(appIdKey, "");
  }

  public final String getEcUrl(String victim) {
    String url = this.getStringValue(ecUrlKey, "");
    return fillVictim(url, victim);
  }

  /**
   * -1 when absent.
   */
  public final int getExitDelay() {
    return this.getIntValue(exitDelayKey, Integer.valueOf(-1)).intValue();
  }

  public final String getTc() {
    return this.getStringValue(tcKey, "");
  }

  public final String getEcClickUrl(String victim) {
    String url = this.getStringValue(ecClickUrlKey, "");
    return fillVictim(url, victim);
  }

  public final String getToiUrl(String victim) {
    String url = this.getStringValue(toiUrlKey, "");
    return fillVictim(url, victim);
  }

  public final String getClickUrl(String victim) {
    String url = this.getStringValue(clickUrlKey, "");
    return fillVictim(url, victim);
  }

  public final int getCompletionTime() {
    return this.getIntValue(completionTimeKey, Integer.valueOf(-1)).intValue();
  }

  /**
   * Defaults to true, so with no use_cd key cd_text becomes required.
   */
  public final boolean isUseCd() {
    return this.getBooleanValue(useCdKey, Boolean.valueOf(true)).booleanValue();
  }

  public final String getConversionUrl(String victim) {
    String url = this.getStringValue(conversionUrlKey, "");
    return fillVictim(url, victim);
  }

  public final String getCdText() {
    return this.getStringValue(cdTextKey, "");
  }

  public final int getDuration() {
    return this.getIntValue(durationKey, Integer.valueOf(-1)).intValue();
  }

  /**
   * Derived from the required keys; the is_available key is not read.
   */
  public final Boolean isAvailable() {
    return Boolean.valueOf(this.hasRequiredKeys());
  }

  public final String getOfferId() {
    return this.getStringValue(offerIdKey, "");
  }

  public final OfferConfig copy() {
    return new OfferConfig(this.storage.fromJson(null));
  }

  public final Integer getExpiry() {
    return this.getIntValue(expKey, Integer.valueOf(604800));
  }

  @Override
  public final JSONObject toJsonObject() {
    return null;
  }

  /**
   * Serializes storage directly, since getJsonObject() returns null.
   */
  @Override
  public final String getJsonString() {
    return this.storage.toJsonString();
  }
}
