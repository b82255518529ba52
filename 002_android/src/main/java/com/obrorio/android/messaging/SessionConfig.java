package com.obrorio.android.messaging;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.download.DownloadConfig;

import org.json.JSONObject;

/**
 * Session settings read from JSON storage; the beacon and message-store sections are wrapped on
 * first use and cached.
 */
public final class SessionConfig extends BaseConfiguration {

  private static final String LAST_ID_KEY = "last_id";
  private static final String BEACONS_KEY = "beacons";
  private static final String MSGSTORES_KEY = "msgstores";
  private static final String HOSTS_KEY = "hosts";

  /**
   * -1 when no id was ever stored, so any server message id of 0 or more counts as new.
   */
  public Long getLastId() {
    return storage.getLong(LAST_ID_KEY, -1L);
  }

  public void setLastId(Long id) {
    storage.putLong(LAST_ID_KEY, id);
  }

  public SessionConfig(JsonInterface storage) {
    super(storage);
  }

  public BeaconsConfig getBeacons() {
    if (beacons == null) {
      beacons = new BeaconsConfig(storage.getSection(BEACONS_KEY, "{}"));
    }
    return beacons;
  }

  public MsgStoreConfig getMsgStores() {
    if (msgStores == null) {
      msgStores = new MsgStoreConfig(storage.getSection(MSGSTORES_KEY, "{}"));
    }
    return msgStores;
  }

  @Override
  public JSONObject toJsonObject() {
    return null;
  }


  public SessionConfig copy() {
    return new SessionConfig(storage.fromJson(null));
  }

  private BeaconsConfig beacons;
  private MsgStoreConfig msgStores;

  static final class BeaconsConfig extends BaseConfiguration {

    private static final String PING_FREQ_KEY = "ping_freq_secs";

    public BeaconsConfig(JsonInterface storage) {
      super(storage);
    }

    public int getPingFreqSecs() {
      // Defaults to 30 seconds when unset.
      return storage.getInteger(PING_FREQ_KEY, 30);
    }

    public String[] getHosts() {
      // A missing key yields an empty array, which makes BeaconScheduler.configure ignore the
      // whole config.
      return (String[]) storage.getArray(HOSTS_KEY, new String[0], String.class);
    }

    @Override
    public JSONObject toJsonObject() {
      return null;
    }

    private BeaconsConfig copy() {
      return new BeaconsConfig(storage.fromJson(null));
    }
  }

  static final class MsgStoreConfig extends BaseConfiguration {

    private static final String DELAYED_KEY = "delayed_download_secs";
    private static final String DOWNLOAD_KEY = "download";

    public MsgStoreConfig(JsonInterface storage) {
      super(storage);
    }

    public String[] getHosts() {
      return (String[]) storage.getArray(HOSTS_KEY, new String[0], String.class);
    }

    /**
     * Looks up the checksum in the delayed_download_secs section; null when no delay is set for
     * it.
     */
    public Integer getDelaySecs(String checksum) {
      return storage.getSection(DELAYED_KEY,"{}").getInteger(checksum, null);
    }

    public DownloadConfig getDownloadConfig() {
      if (downloadConfig == null) {
        downloadConfig = new DownloadConfig(storage.getSection(DOWNLOAD_KEY, "{}"));
      }
      return downloadConfig;
    }

    private DownloadConfig downloadConfig;

    @Override
    public JSONObject toJsonObject() {
      return null;
    }

    private MsgStoreConfig copy() {
      return new MsgStoreConfig(storage.fromJson(null));
    }
  }
}
