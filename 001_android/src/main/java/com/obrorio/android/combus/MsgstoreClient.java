/*
 * Contract for a message store client: downloadMsgs fetches messages after an optional delay,
 * sending any ackIds, and reports the messages with the new last id, or an error, to listeners.
 */
package com.obrorio.android.combus;

import java.util.ArrayList;

import org.json.JSONObject;

interface MsgstoreClient {
    public static interface EventListener {
        public void onMsgstoreResponse(JSONObject[] msgs, long lastId);
        public void onMsgstoreError();
    } 
    
	public void downloadMsgs(ArrayList<Long> ackIds, double delaySecs, long lastId, Long signalMessageId);    
	public MsgstoreClient addEventListener(MsgstoreClient.EventListener listener);
	public void shutdown();
}
