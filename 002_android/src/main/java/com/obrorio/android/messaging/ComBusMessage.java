package com.obrorio.android.messaging;

import org.json.JSONObject;

/**
 * Holds a message type and body; toString gives e.g. "type:x;body:null".
 */
public class ComBusMessage {
  private String type;
  private JSONObject body;

  public ComBusMessage(String type, JSONObject body) {
    this.type = type;
    this.body = body;
  }

  public final String getType() {
    return type;
  }

  public final JSONObject getBody() {
    return body;
  }

  @Override
  public String toString() {
    return "type:" + type + ";body:" + body;
  }
}
