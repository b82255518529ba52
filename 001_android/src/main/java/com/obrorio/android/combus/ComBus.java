/*
 * Moves through a cycle of a beacon ping, a download on a signal, any acks, and back to the
 * beacon. Each step replaces its client, and all state changes run as tasks posted to
 * ObrorioThread. Client callbacks arrive on other threads and are reposted. onBeaconResponse
 * schedules either another ping or a download. onMsgstoreResponse stores the new last id, passes
 * each message's data to the MessageListeners, then acks through a further msgstore call or
 * returns to the beacon. The last id lives in ComBusConfig and goes with every ping and download.
 */
package com.obrorio.android.combus;

import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the cycle: beacon ping, then a msgstore download on a signal, then acks, then back to the
 * beacon. State is touched on the ObrorioThread through check() and post().
 */
public class ComBus implements BeaconClient.EventListener, MsgstoreClient.EventListener {
	private Logger logger = Logger.getRootLogger().createChildLogger( this );
	
	private ComBusConfig config;
	private StateBasicConfig userConfig;
	private BeaconClient beaconClient;
	private MsgstoreClient msgstoreClient;
	private DownloaderConfig alternativeDownloaderConfig;
	/**
	 * Signal id of the current download, reused for the ack round that follows it.
	 */
	private Long lastSignalMessageId;
	
	@Override
	protected void finalize() throws Throwable {		
		shutdown();
	}
	
	public ComBus() {
        getObrorioThread().check();
        logger.d("create");
    }
	
	private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
	
	/**
	 * Ignores null configs and configs without beacon or msgstore hosts, which also keeps
	 * roundRobin from dividing by zero. alternativeDownloaderConfig must be non-null, because
	 * equals is called on it. Any change stops the running clients and restarts with an immediate
	 * beacon ping.
	 */
	public void setConfig( StateBasicConfig userBasicConfig, ComBusConfig comBusConfig, DownloaderConfig alternativeDownloaderConfig ) {
		getObrorioThread().check();
		
		logger.d( "init" );
		
	    if ( userBasicConfig == null ) {
	        return;
	    }
	    
	    if ( comBusConfig == null ) {
	        return;
	    }
	    
	    // reject bad config
	    if ( comBusConfig.getBeaconsConfig().getHosts().length == 0 || comBusConfig.getMsgStoresConfig().getHosts().length == 0 ) {
	        return;
	    }
	    
	    boolean changed = false;
	    	    	    
	    if ( !userBasicConfig.equals( this.userConfig ) ) {
            changed = true;
            this.userConfig = userBasicConfig.cloneConfig();
        }
	    
	    if ( !comBusConfig.equals( this.config ) ) {
            changed = true;
            this.config = comBusConfig.cloneConfig();
        }
	    
	    if ( !alternativeDownloaderConfig.equals( this.alternativeDownloaderConfig ) ) {
            changed = true;
            this.alternativeDownloaderConfig = alternativeDownloaderConfig.cloneConfig();
        }
		    	
        if ( !changed ) {
            logger.d( "nothing to do" );
            return;
        }

        shutdown();
        schedulePingBeacon( false );            
	}
	
	// =========================================================================
	
	private void schedulePingBeacon( final boolean skipFirstPing ) {
		logger.d( "schedule beacon" );
		logger.v( "skipFirstPing", skipFirstPing );
		
		getObrorioThread().post( new Runnable() {
			public void run() {				
				// Stops the previous clients first so that they cease calling back. A new client
				// is needed because a BeaconUdpClient refuses to ping again after shutdown.
				shutdown();
				beaconClient = createBeaconClient();
				beaconClient.addEventListener( ComBus.this );
				
				// The ping frequency is both the reply timeout and the wait between attempts.
				beaconClient.ping(
					config.getCombusLastMsgId(),
					config.getBeaconsConfig().getBeaconPingFreqSecs(),
					skipFirstPing
				);
			}
		} );				
	}
	
	// =========================================================================
	
	private void schedulePingMsgstore( final ArrayList<Long> ackIds, final double initialDelaySecs, final Long signalMessageId ) {
		logger.d( "schedule msgstore" );

		logger.v( "ackIds", ackIds );
		logger.v( "initialDelaySecs", initialDelaySecs );
		logger.v( "signalMessageId", signalMessageId );
		
		lastSignalMessageId = signalMessageId;
					
		getObrorioThread().post( new Runnable() {
			public void run() {				
				shutdown();
				msgstoreClient = createMsgstoreClient();
				msgstoreClient.addEventListener( ComBus.this );
				
				msgstoreClient.downloadMsgs(
					ackIds,
					initialDelaySecs,
					config.getCombusLastMsgId(),
					lastSignalMessageId
				);
			}
		} );				
	}
	
	public void onMsgstoreResponse(final JSONObject[] msgs, final long lastId) {
		// save everything, received messages keys which should be ack, 
		// ack them and call appropriate onMessage methods
		getObrorioThread().post( new Runnable() {
			public void run() {
				logger.d( "msgstore response" );
				for ( JSONObject obj : msgs ) {
					logger.v( "msg[]", obj );
				}
				logger.v( "lastId", lastId );
				
				// Stored before the messages are processed, so the next ping or download starts
				// after these messages.
				config.setCombusLastMsgId( lastId );
																				
				ArrayList<Long> ackIds = new ArrayList<Long>();
				
				for ( int i = 0; i < msgs.length; i++ ) {
					Long ackId = null;
					JSONObject data = null;
					
					try {
						// A message is acked only if should_ack is true and its data parses. A
						// message whose data fails to parse is neither delivered nor acked.
						if ( msgs[i].has( "should_ack" ) && msgs[i].getBoolean( "should_ack" ) ) {
							ackId = msgs[i].getLong( "id" );
						}
						
						data = msgs[i].getJSONObject( "data" );
					} catch ( JSONException e ) {
						logger.e( "unable to parse message" );
						logger.e( e );
					}
					
					if ( data != null ) {
						if ( ackId != null ) {
							ackIds.add( ackId );
							logger.v( "to ack: " + ackId );
						}
						
						onMessage( data );
					}
				}
					
				// With acks pending, a second msgstore call runs at once with the same signal id.
				// Its response comes back here, and the cycle returns to the beacon once a
				// response has nothing to ack.
				if ( ackIds.size() == 0 ) {
					schedulePingBeacon( false );
				} else {
					// send ack and do beacon ping after that
					schedulePingMsgstore( ackIds, 0, lastSignalMessageId );
				}
			}
		} );				
	}	
	
	/**
	 * Not posted here, because schedulePingBeacon does the posting.
	 */
	public void onMsgstoreError() {
		// retry through beacon
		schedulePingBeacon( false );
	}
	
	// =========================================================================
	
	public void onBeaconResponse(final Long lastId, final Long messageId, final String s) {
		getObrorioThread().post( new Runnable() {
			public void run() {
				logger.d( "beacon response" );
				logger.v( "lastId", lastId );
				logger.v( "messageId", messageId );
				logger.v( "s", s );
				// A last_id reply means there are no posts: the stored id is updated, and the next
				// ping waits one interval first.
				if ( lastId != null ) {
					// no posts, update lastId
					config.setCombusLastMsgId( lastId );
					// retry with ping
					schedulePingBeacon( true );
				} else {
					// posts
					if ( s != null ) {
						// message is already downloaded, keep pinging the beacon
						if ( messageId != null && messageId <= config.getCombusLastMsgId() ) {
							schedulePingBeacon( true );
						} else {
							// randomly sleep between 0 and the configured delay
							Integer delayedDownloadSecs = config.getMsgStoresConfig().getDelayedDownloadSecs( s );
							Double delayedDownloadMaxSecs = delayedDownloadSecs != null ? Double.valueOf( delayedDownloadSecs.doubleValue() ) : null;
							
							if ( delayedDownloadMaxSecs != null && delayedDownloadMaxSecs > 0 ) {
								delayedDownloadMaxSecs = Math.random() * delayedDownloadMaxSecs;
								logger.d( "delayed download schedule" );
								logger.v( "delaySecs=" + delayedDownloadMaxSecs );
							} else {
								delayedDownloadMaxSecs = 0.0;
							}
							
							schedulePingMsgstore( null, delayedDownloadMaxSecs, messageId );
						}						
					} else {
						logger.w( "unexpected result is received from beacon, reschedule" );
						// retry with ping
						schedulePingBeacon( true );
					}
				}
			}
		} );				
	}
	
	// =========================================================================
	
	public void shutdown() {
	    // Stops both clients but keeps the references, which the next schedule call replaces.
	    getObrorioThread().check();
	    
	    if ( beaconClient != null ) {
	        beaconClient.shutdown();
	    }

	    if ( msgstoreClient != null ) {
	        msgstoreClient.shutdown();
	    }
	}
	
	// =========================================================================
	
	protected BeaconClient createBeaconClient() {
		// Hashing appId:sid picks the host, so one app and sid always reach the same host for a
		// given host list.
		ConnectionStringParser parse = 
			new ConnectionStringParser( 
				roundRobin(
					userConfig.getAppId() + ":" + userConfig.getSid(),
					config.getBeaconsConfig().getHosts()
				)
			);		
		
		return new BeaconUdpClient( 
			userConfig,
			parse.getHost(),
			parse.getPort()
		);
	}
	
	// =========================================================================
	
	protected MsgstoreClient createMsgstoreClient() {
		ConnectionStringParser parse = 
			new ConnectionStringParser( 
				roundRobin(
					userConfig.getAppId() + ":" + userConfig.getSid(),
					config.getMsgStoresConfig().getHosts()
				)
			);
				
		DownloaderConfig downloaderConfig = config.getMsgStoresConfig().getDownloadConfig();
		
		if ( downloaderConfig.isDefault() ) {
			downloaderConfig = alternativeDownloaderConfig;
			logger.d( "use alternative downloader config" );
		}
		
		return new MsgstoreHttpClient(
			parse.getHost(),
			parse.getPort(),
			userConfig,
			downloaderConfig
		);
	}
	
	// =========================================================================
	
	protected static <T> T roundRobin( String key, T[] array ) {
		// Adler32 gives an unsigned 32-bit value, so the remainder is never negative; a value of
		// 10 with 3 hosts picks index 1.
		Adler32 adler = new Adler32();		
		adler.update( key.getBytes() );		
		int idx = (int) ( adler.getValue() % array.length );		
		return array[ idx ];		
	}
	
	// =========================================================================
	
	protected static class ConnectionStringParser {
		private String host;
		private int port;
		
		ConnectionStringParser(String connectionString) {		
			// Splits at the first colon, so h:8080 gives host h and port 8080. Without a colon,
			// indexOf returns -1 and substring throws.
			int idx = connectionString.indexOf( ':' );
			host = connectionString.substring( 0, idx );			
			port = Integer.parseInt( connectionString.substring( idx + 1 ) );
		}
		
		public String getHost() { return host; }		
		public int getPort() { return port; }
	}
	
	public static interface MessageListener {
		public void onMessage(JSONObject data);
	}
	
	private List<MessageListener> newMessageListeners = new ArrayList<MessageListener>();
	
	public void addMessageListener(MessageListener listener) {
	    getObrorioThread().check();
		newMessageListeners.add( listener );
	}
	
	/**
	 * Posted again, so the listeners run in a later task, after the current response has been
	 * handled.
	 */
	private void onMessage(final JSONObject data) {
		getObrorioThread().post( new Runnable() {
			public void run() {
				logger.d("new message");
				logger.v("data", data);
					
				synchronized( ComBus.this ) {
					for ( MessageListener listener : newMessageListeners ) {
						listener.onMessage( data );
					} 
				}
			}
		} );				
	}	
}
