package com.obrorio.android.messaging;

import java.util.ArrayList;

import org.json.JSONObject;

interface MessageDownloader {

  public static interface MessageListener {

    public void onMessages(JSONObject[] messages, long lastId);

    public void onFailure();

  }

  MessageDownloader addListener(MessageListener listener);

  /**
   * localId is the last stored message id; signMessageId may be null, ackMessages null or empty.
   */
  void download(ArrayList ackMessages, double delaySecs, long localId, Long signMessageId);

  void cancel();

}
