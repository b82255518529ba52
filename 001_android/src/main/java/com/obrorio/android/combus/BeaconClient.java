/*
 * Contract for a beacon poller: ping reports the beacon's answer about new messages to registered
 * listeners until shutdown stops it.
 */
package com.obrorio.android.combus;

interface BeaconClient {
    public static interface EventListener {
        public void onBeaconResponse(Long lastMessageId, Long messageId, String s);
    } 
    
    public void ping(long lastDownloadedMessageId, double timeoutSecs, boolean skipFirstPing);    
    public BeaconClient addEventListener(BeaconClient.EventListener listener);
    public void shutdown();
}
