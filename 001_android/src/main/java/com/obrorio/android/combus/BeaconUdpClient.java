/*
 * Polls a beacon over UDP. ping starts a thread that sends a JSON request with app_id, sid and
 * last_id and waits for one datagram reply, retrying after waits until a reply parses. The parsed
 * reply goes once to every listener, and then the thread ends, so each further poll needs another
 * ping. shutdownFlag, the listeners and this object's monitor are shared by the caller and the
 * ping thread. shutdown sets the flag and notifies, which ends waits early, and after it ping
 * throws.
 */
package com.obrorio.android.combus;

import com.obrorio.android.internal.SafeThread;
import com.obrorio.android.internal.Utils;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateBasicConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class BeaconUdpClient implements BeaconClient  {
	private Logger logger = Logger.getRootLogger().createChildLogger( "ComBus" + getClass().getSimpleName() );
	private StateBasicConfig userConfig;
	private String host;
	private int port;	
	
	public BeaconUdpClient(StateBasicConfig userConfig, String host, int port) {
		// Works from the cloneConfig result, not the caller's object, for the app_id and sid in
		// every request.
		this.userConfig = userConfig.cloneConfig();
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Sends one request and waits up to replyTimeoutSecs for a reply. Returns null on no reply, on
	 * shutdown or on a network error, and returns an empty JSONObject when the reply is not valid
	 * JSON.
	 */
	protected JSONObject doPingAndWaitForReply(long lastDownloadedMessageId, double replyTimeoutSecs) {		
		DatagramSocket clientSocket = null;
		JSONObject result = null;
		
		try {
			clientSocket = new DatagramSocket();			
			clientSocket.setReceiveBufferSize( 256 );
			clientSocket.setSendBufferSize( 1024 );
					
			InetAddress IPAddress = InetAddress.getByName(host);
			
			JSONObject reqJson = new JSONObject();
			reqJson.put("app_id", userConfig.getAppId());
			reqJson.put("sid", userConfig.getSid());
			reqJson.put("last_id", lastDownloadedMessageId);
			
			String req = reqJson.toString();
			// The request is encoded with the platform default charset, while the reply below is
			// decoded as UTF-8.
			DatagramPacket sendPacket = new DatagramPacket(req.getBytes(), req.getBytes().length, IPAddress, port);				
			clientSocket.send(sendPacket);
			
			logger.d("do ping");
			logger.v("sendPacket", req+" ("+host+":"+port+")");
			
			byte[] receiveData = new byte[ 1024 ];				
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			// The 1-second receive timeout lets the loop wake to check the deadline and
			// shutdownFlag. With replyTimeoutSecs 30, it gives up at the first timeout at or past
			// 30000 ms, so after roughly 30 to 31 seconds.
			clientSocket.setSoTimeout( 1000 );			
			String data = null;
			long started = new Date().getTime();

			logger.d( "wait" );
			logger.v( "replyTimeoutSecs", replyTimeoutSecs );
			
			while( true ) {
			    try {
			        clientSocket.receive(receivePacket);
	                logger.d( "data received" );
			        data = new String( receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8" );                    
			        logger.v("data", data);
			        break;
			    } catch ( SocketTimeoutException e ) {
			        long now = new Date().getTime();
			        
			        if ( now - started >= replyTimeoutSecs * 1000. ) {
			            break;
			        }
			        
			        synchronized ( this ) {
			            if ( shutdownFlag ) {
			                break;
			            }
			        }
			    }
			}
			
			if ( data != null ) {
			    result = new JSONObject( data );
			}
		} catch ( UnknownHostException e ) {					
			logger.e(e);
		} catch ( SocketException e ) {
			logger.e(e);
		} catch ( JSONException e ) {
		    // An unparseable reply yields an empty object rather than null. ping then takes its
		    // unknown-response branch and waits a full interval before retrying.
		    result = new JSONObject();
			logger.e(e);
		} catch ( IOException e ) {
			logger.e(e);
		} finally {			
			if ( clientSocket != null ) {
				clientSocket.close();
			}			
		}				
		
		return result;
	
	}
	
	/**
	 * Read and written only under this object's monitor. Once true it is never reset, so an
	 * instance is single-use.
	 */
	protected boolean shutdownFlag;
	
	public synchronized void ping(final long lastDownloadedMessageId, final double timeoutSecs, final boolean skipFirstPing) {
		if ( shutdownFlag ) {
			throw new RuntimeException( "unable to start, was shutted down, use a new object" );
		}
		
		logger.d("ping");
		logger.v("lastDownloadedMessageId", lastDownloadedMessageId);
		logger.v("timeoutSecs", timeoutSecs);
		
		// this approach will waste thread, it will just wait 
		// for the thread if ping would be desettled and 
		// it will be necessary to start a new ping,
		// like after config change
		new SafeThread( new Runnable() {
			// Loops until a reply parses, or until shutdown is seen. skipFirstPing delays the
			// first request by one timeoutSecs wait.
			public void run() {
				if ( skipFirstPing ) {
					doWait( timeoutSecs );
				}
				
				while( true ) {
					synchronized ( BeaconUdpClient.this ) {
						if ( shutdownFlag ) {
							return;
						}
					}
					// 1. retrieve last id from beacon
					
					long started = Utils.getUnixTimestampSecs();
					
					JSONObject obj = doPingAndWaitForReply(
						lastDownloadedMessageId,
						timeoutSecs
					);
					
					long finished = Utils.getUnixTimestampSecs();
					
					// A null that came back in under half of timeoutSecs counts as an error, and
					// the thread waits out the rest of the interval. For example, with timeoutSecs
					// 30 and a failure after 2 s, delta is 28. A null after 15 s or more retries
					// at once.
					if ( obj == null ) {
					    // no reply within timeoutSecs
					    if ( finished - started < timeoutSecs / 2 ) {
					        // server error, just sleep
					        // prevents cpu-heavy loop at error
					        long delta = (long) ( timeoutSecs - ( finished - started ) );
					        logger.d( "error, wait" );
					        logger.v( "delta", delta );
					        doWait( delta );
					    }
					    
					    continue;
					}
					
					try {
					    Long lastMessageId = null;
					    Long messageId = null;
					    String s = null;					    
					    
					    // Any s other than n must carry message_id; a missing message_id throws
					    // JSONException, which the catch turns into a wait and retry. A reply with
					    // only last_id means there are no new posts.
					    if ( obj.has( "s" ) ) {
					        s = obj.getString( "s" );
					        
					        if ( !s.equals( "n" ) ) {
					            messageId = obj.getLong( "message_id" );
					        }
					    } else if ( obj.has( "last_id" ) ) {					    
					        lastMessageId = obj.getLong( "last_id" );
					    } else {
					        logger.e( "unknown response from server is received" );
                            doWait( timeoutSecs );
                            continue;
					    }
					    					    
					    // Delivery is skipped if shutdown happened during the request, but the
					    // loop still ends.
					    synchronized ( BeaconUdpClient.this ) {
						    if ( !shutdownFlag ) {
						        onResponse( 
					                lastMessageId, 
					                messageId, 
					                s 
		                        );
						    }
					    }
					    
					    break;
					} catch ( JSONException e ) {
					    logger.e( e );
					    doWait( timeoutSecs );
					}
 				}				
			}			
		} ).start();
	}
	
	/**
	 * wait releases the monitor, so shutdown can run and wake this early through notify. Negative
	 * values clamp to 0, and wait(0) blocks until notified.
	 */
	private synchronized void doWait( double timeoutSecs ) {
	    long waitMsecs = Math.max( 0, (long) ( timeoutSecs * 1000.0 ) );
	    
		logger.d("doWait");
		logger.v("waitMsecs", waitMsecs);
		
		try {
			wait( waitMsecs );
		} catch ( InterruptedException e ) {
			logger.e(e);
		}
	}
		
	// =========================================================================
	
	private synchronized void onResponse(Long lastMessageId, Long messageId, String s) {
		// Runs with the monitor held, so addEventListener and shutdown cannot change the list
		// during the loop.
		for ( EventListener listener : listeners ) {
			listener.onBeaconResponse(lastMessageId, messageId, s);		
		}
	}
	
	// =========================================================================
	
	private ArrayList<EventListener> listeners = new ArrayList<EventListener>();
	
	public synchronized BeaconClient addEventListener(BeaconClient.EventListener listener) {
		listeners.add( listener );
		return this;
	}
	
	// =========================================================================
	
	public synchronized void shutdown() {
		shutdownFlag = true;
		// Together with the flag check in the ping thread, clearing the listeners means no
		// callback arrives after shutdown returns. notify wakes one thread blocked in doWait.
		listeners.clear();
		notify();
	}	
}
