/*
 * A single callback that receives a message's type string and its parsed JSON body.
 */
package com.obrorio.android.storage;

import org.json.JSONObject;

/**
 * Receives the server messages of the types it was registered for.
 */
public interface MessageListener {
    void onMessage(String type, JSONObject body);
}
