/*
 * Dispatches bus messages to delegates registered per message type. onMessage reads header.type
 * and passes the optional body, or null when there is none, to each delegate for that type in
 * registration order. A type with no delegates is ignored.
 */
package com.obrorio.android.services;

import com.obrorio.android.combus.ComBus;
import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Router implements ComBus.MessageListener {
    public static interface Delegate {
        void gotMessage(String messageType, JSONObject body);
    }

    private Map<String, ArrayList<Delegate>> delegateMap = new HashMap<String, ArrayList<Delegate>>();

    /**
     * Duplicates are kept, so a delegate registered twice for one type is called twice per
     * message.
     */
    public void registerForMessage(String messageType, Delegate delegate) {
        ArrayList<Delegate> delegates = delegateMap.get(messageType);
        if (delegates != null) {
            delegates.add(delegate);
        } else {
            delegates = new ArrayList<Delegate>();
            delegates.add(delegate);
            delegateMap.put(messageType, delegates);
        }
    }

    public void onMessage(JSONObject data) {
        try {
            String messageType = data.getJSONObject("header").getString("type");
            JSONObject message_body = data.has("body") ? data.getJSONObject("body") : null;
            ArrayList<Delegate> delegates = delegateMap.get(messageType);
            if (delegates != null) {
                for (Delegate d : delegates) {
                    d.gotMessage(messageType, message_body);
                }
            }
        } catch (JSONException je) {
            // A message without a header object or type string, or with a body that is not an
            // object, only logs here, and no delegate is called.
            Logger.getRootLogger().createChildLogger(this).e(je);
        }
    }
}
