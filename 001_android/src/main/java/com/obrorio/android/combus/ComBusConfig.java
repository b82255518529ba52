/*
 * Typed getters over a JSON node. last_id sits at the top level. beacons holds hosts and
 * ping_freq_secs, and msgstores holds hosts, delayed_download_secs and a download block. The
 * nested configs are built on first use and cached. cloneConfig rebuilds from node.cloneFiltered
 * with null paths, so each clone starts with empty caches.
 */
package com.obrorio.android.combus;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.downloader.DownloaderConfig;

import org.json.JSONObject;

public class ComBusConfig extends ComponentConfig {
	private final static String CONFIG_KEY_MSGSTORES = "msgstores";
	private final static String CONFIG_KEY_BEACONS = "beacons";

	private final static String CONFIG_KEY_LAST_ID = "last_id";
	
	private final static String CONFIG_KEY_HOSTS = "hosts";
	
	static class BeaconsConfig extends ComponentConfig {
		private final static String CONFIG_KEY_PING_FREQ_SECS = "ping_freq_secs";
		
		public BeaconsConfig(JsonInterface node) {
			super(node);
		}

		// =====================================================================
		
		public int getBeaconPingFreqSecs() {
			// Defaults to 30 seconds; ComBus uses it as the beacon reply timeout and retry
			// interval.
			return node.getInteger(CONFIG_KEY_PING_FREQ_SECS, 30);
		}					
		
		public String[] getHosts() {
			// Missing hosts give an empty array, which ComBus.setConfig rejects.
			return node.getArray(CONFIG_KEY_HOSTS, new String[0], String.class);
		}
		
		// =====================================================================
		
		@Override
		public JSONObject getPaths() {
			return null;			
		}

        @Override
        public BeaconsConfig cloneConfig() {
            return new BeaconsConfig( node.cloneFiltered( getPaths() ) );
        }
	}
	
	// =========================================================================

	static class MsgStoresConfig extends ComponentConfig {
		private final static String CONFIG_KEY_DELAYED_DOWNLOAD_SECS = "delayed_download_secs";
		private final static String CONFIG_KEY_DOWNLOAD = "download";		
		
		public MsgStoresConfig(JsonInterface node) {
			super(node);
		}

		// =====================================================================
		
		public String[] getHosts() {
			return node.getArray(CONFIG_KEY_HOSTS, new String[0], String.class);
		}
		
		/**
		 * A missing map or key gives null, which ComBus reads as no delay.
		 */
		public Integer getDelayedDownloadSecs(String key) {
			return node
				.getJson(CONFIG_KEY_DELAYED_DOWNLOAD_SECS, "{}")
				.getInteger(key, null);
		}
		
		private DownloaderConfig downloadConfig;
		
		public DownloaderConfig getDownloadConfig() {
			// Built from the node as it is at the first call and then reused.
			if ( downloadConfig == null ) {
				downloadConfig = new DownloaderConfig(node.getJson(CONFIG_KEY_DOWNLOAD, "{}"));
			}
			
			return downloadConfig;
		}
		
		// =====================================================================
		
		@Override
		public JSONObject getPaths() {
			return null;			
		}

        @Override
        public MsgStoresConfig cloneConfig() {
            return new MsgStoresConfig( node.cloneFiltered( getPaths() ) );
        }
	}
	
	// =========================================================================

	public ComBusConfig(JsonInterface node) {
		super(node);
	}

	// =========================================================================
	
	public Long getCombusLastMsgId() {
		// Defaults to -1 when absent, so any message_id of 0 or more counts as new in ComBus.
		return node.getLong(CONFIG_KEY_LAST_ID, -1L);
	}
	
	public void setCombusLastMsgId(Long lastId) {
		// Writes into the node; ComBus calls it after each beacon last_id and each msgstore
		// response.
		node.setLong(CONFIG_KEY_LAST_ID, lastId);
	}
	
	// =========================================================================
	
	private BeaconsConfig beaconsConfig;
	
	public BeaconsConfig getBeaconsConfig() {
		// A node without beacons yields an empty object, so the host list is empty and the ping
		// frequency is 30.
		if (beaconsConfig == null) {
			beaconsConfig = new BeaconsConfig(node.getJson(CONFIG_KEY_BEACONS, "{}"));
		}
		
		return beaconsConfig;
	}
	
	// =========================================================================
	
	private MsgStoresConfig msgStoresConfig;
	
	public MsgStoresConfig getMsgStoresConfig() {
		if (msgStoresConfig == null) {
			msgStoresConfig = new MsgStoresConfig(node.getJson(CONFIG_KEY_MSGSTORES, "{}"));
		}
		
		return msgStoresConfig;
	}
	
	// =========================================================================

	@Override
	public JSONObject getPaths() {
		return null;
	}
	
	// =========================================================================	
		
	@Override
    public ComBusConfig cloneConfig() {
        return new ComBusConfig( node.cloneFiltered( getPaths() ) );
    }
}
