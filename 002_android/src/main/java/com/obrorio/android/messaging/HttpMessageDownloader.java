package com.obrorio.android.messaging;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.user.IdentityConfig;
import com.obrorio.android.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot client: a second download call throws, so each download needs a new instance.
 */
final class HttpMessageDownloader implements MessageDownloader {

  public HttpMessageDownloader(
      String scheme,
      String host,
      int port,
      IdentityConfig session,
      DownloadConfig config) {
    this.host = host;
    this.port = port;
    this.scheme = scheme;
    this.session = session.copy();
    this.config = config.copy();
  }

  /**
   *
   * @param ackMessages Messages to ack
   * @param delaySeconds Delay before download
   * @param localId Last message id
   * @param signMessageId Signal message id, may be null
   */
  @Override
  public final synchronized void download(ArrayList ackMessages, double delaySeconds, long localId, Long signMessageId) {
    if (downloader != null) {
      throw new RuntimeException("already downloading, please use a new client");
    }
    logger.debug("downloadMsgs");

    // Ids [5, 7, 9] become "&ack=5-7-9"; a null or empty list adds no ack parameter.
    String ackParam = "";
    if (ackMessages != null && ackMessages.size() > 0) {
      boolean first = true;
      ackParam = "&ack=";
      for (Long id : (ArrayList<Long>) ackMessages) {
        if (!first) {
          ackParam = ackParam + "-";
        }
        ackParam = ackParam + String.valueOf(id);
        first = false;
      }
    }

    String signedMessageParam = (signMessageId == null)
      ? ""
      : "&signal_message_id=" + signMessageId;

    // ts is the current time in milliseconds; the signal and ack parameters come last and are
    // empty when absent.
    final String url = String.format(Locale.US, "%s://%s:%d/?app_id=%s&sid=%s&last_id=%d&ts=%d%s%s",
        scheme,
        host,
        port,
        session.getAppId(),
        session.getSid(),
        localId,
        new Date().getTime(),
        signedMessageParam,
        ackParam);

    logger.debug("url: " + url);

    downloader = createHttpDownloader(config);
    downloader.setCallback(new Downloader.Callback() {
      @Override
      public boolean onStream(String path, InputStream stream) {
        // A null stream is reported to listeners as a failure.
        if (stream == null) {
          notifyFailure();
          return true;
        }

        try {
          // Holding the lock keeps cancel from clearing listeners while messages are being
          // delivered.
          synchronized (HttpMessageDownloader.this) {
            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuffer buffer = new StringBuffer();
            while ((line = in.readLine()) != null) {
              buffer.append(line);
            }
            in.close();

            String stringArray = buffer.toString();

            JSONArray a = new JSONArray(stringArray);
            ArrayList messages = new ArrayList();
            Long lastMessageId = null;
            // Objects carrying last_id are markers, not messages; if several appear the last wins.
            // Without any, nothing is delivered and false is returned.
            for (int i = 0; i < a.length(); i++) {
              JSONObject m = a.getJSONObject(i);
              if (m.has("last_id")) {
                lastMessageId = m.getLong("last_id");
              } else {
                messages.add(m);
              }
            }
            if (lastMessageId == null) {
              logger.error("last message id is not specified");
              return false;
            }

            JSONObject[] received = new JSONObject[messages.size()];
            messages.toArray(received);
            notifyMessages(received, lastMessageId);
          }
        } catch (IOException e) {
          logger.logThrowable(e);
          return false;
        } catch (JSONException e) {
          logger.logThrowable(e);
          return false;
        } finally {
          // The stream is closed on every path, including after a parse error.
          AppUtils.closeQuietly(stream);
        }

        return true;
      }
    });
    downloader.download("combus", url, delaySeconds);
  }

  private static Downloader createHttpDownloader(DownloadConfig config) {
    return new Downloader(config);
  }

  private synchronized void notifyMessages(JSONObject[] msgs, long lastId) {
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      MessageListener listener = (MessageListener)i.next();
      listener.onMessages(msgs, lastId);
    }
  }

  private synchronized void notifyFailure() {
    Iterator i = listeners.iterator();
    while (i.hasNext()) {
      MessageListener listener = (MessageListener)i.next();
      listener.onFailure();
    }
  }

  private synchronized HttpMessageDownloader registerListener(MessageListener listener) {
    listeners.add(listener);
    return this;
  }

  @Override
  public final synchronized void cancel() {
    // Listeners are cleared before abort so no callback reaches them after cancel returns. Before
    // download starts, cancel does nothing and listeners stay registered.
    if (downloader != null) {
      listeners.clear();
      downloader.abort();
    }
  }

  //
  // Interface

  @Override
  public final MessageDownloader addListener(MessageListener listener) {
    return registerListener(listener);
  }

  private String scheme;
  private String host;
  private int port;
  private Downloader downloader;
  private IdentityConfig session;
  private DownloadConfig config;
  private ArrayList listeners = new ArrayList();
  private Logger logger = Logger.getRoot().child("ComBus" + this.getClass().getSimpleName());

}
