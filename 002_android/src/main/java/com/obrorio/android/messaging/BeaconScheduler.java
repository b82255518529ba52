package com.obrorio.android.messaging;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.user.IdentityConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.MessageListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives the loop: a poller runs until it reports news, then a downloader fetches and acks
 * messages, then polling resumes. Work is posted to the shared TaskQueue.
 */
public final class BeaconScheduler implements MessagePoller.PollListener, MessageDownloader.MessageListener {

  Logger logger = Logger.getRoot().forObject(this);

  public static final class Endpoint {

    /**
     * Creates endpoint object from closure string
     *
     * @param closure String in context of "host:port" or "host:port:scheme"
     */
    Endpoint(String closure) {
      // "h:80" gives host "h", port 80, scheme "http"; "h:443:https" gives port 443, scheme
      // "https". No colon makes substring throw, and a non-numeric port throws
      // NumberFormatException.
      int firstColon = closure.indexOf(':');
      int lastColon = closure.lastIndexOf(':');
      host = closure.substring(0, firstColon);
      if (firstColon == lastColon) {
        port = Integer.parseInt(closure.substring(firstColon + 1));
        scheme = "http";
      } else {
        port = Integer.parseInt(closure.substring(firstColon + 1, lastColon));
        scheme = closure.substring(lastColon + 1);
      }
    }

    public String getScheme() {
      return scheme;
    }

    public String getHost() {
      return host;
    }

    public int getPort() {
      return port;
    }

    private String scheme;
    private String host;
    private int port;

  }

  public static class MessageDispatcher {

    public MessageDispatcher() {
      handlers = new HashMap();
    }

    /**
     * Handlers are kept per type in insertion order; adding the same handler twice makes it run
     * twice.
     */
    public void addHandler(String type, MessageListener h) {
      ArrayList l = (ArrayList) handlers.get(type);
      if (l != null) {
        l.add(h);
        return;
      }
      l = new ArrayList();
      l.add(h);
      handlers.put(type, l);
    }

    /**
     * A message without header.type is logged and reaches no handler. Handlers get a null body
     * when "body" is absent.
     */
    public void dispatch(JSONObject o) {
      try {
        JSONObject header = o.getJSONObject("header");
        String type = header.getString("type");
        JSONObject body = null;
        if (o.has("body")) {
          body = o.getJSONObject("body");
        }

        ArrayList h = (ArrayList) handlers.get(type);
        if (h != null) {
          Iterator hi = h.iterator();
          while (hi.hasNext()) {
            MessageListener handler = (MessageListener) hi.next();
            handler.onMessage(type, body);
          }
        }
      } catch (JSONException e) {
        Logger.getRoot().forObject(this).logThrowable(e);
      }
    }

    public Map handlers;

  }

  public BeaconScheduler() {
    executor().checkThread();
    logger.debug("create");
  }

  private static TaskQueue executor() {
    return TaskQueue.getInstance();
  }

  /**
   * Returns without changes when session or config is null or either host list is empty, so the
   * current schedule keeps running. Polling restarts only if one of the three inputs changed.
   */
  public void configure(IdentityConfig session, SessionConfig config, DownloadConfig altDownloadConfig) {
    executor().checkThread();

    logger.logValue("initComBusConfig", config == null ? null : config.getJsonString());

    if (session == null) {
      return;
    }
    if (config == null) {
      return;
    }
    if (config.getBeacons().getHosts().length == 0 || config.getMsgStores().getHosts().length == 0) {
      return;
    }

    boolean isDataModified = false;

    if (!session.equals(this.session)) {
      isDataModified = true;
      this.session = session.copy();
    }

    if (!config.equals(this.config)) {
      isDataModified = true;
      this.config = config.copy();
    }

    if (!altDownloadConfig.equals(this.altDownloadConfig)) {
      isDataModified = true;
      this.altDownloadConfig = altDownloadConfig.copy();
    }

    if (!isDataModified) {
      logger.debug("nothing to do");
    } else {
      cancel();
      scheduleBeacon(false);
    }
  }

  public void addListener(MessageDispatcher l) {
    executor().checkThread();
    listeners.add(l);
  }

  public void cancel() {
    executor().checkThread();
    if (beacon != null) {
      beacon.stop();
    }
    if (downloader != null) {
      downloader.cancel();
    }
  }

  @Override
  protected final void finalize() throws Throwable {
    cancel();
    super.finalize();
  }

  /**
   * Creation happens inside the posted task after cancel, so the old poller and downloader are
   * stopped before the new poller starts.
   */
  private void scheduleBeacon(final boolean forceImmediatePing) {
    logger.debug("schedule beacon");
    logger.logValue("skipFirstPing", forceImmediatePing);

    executor().post(new Runnable() {
      @Override
      public void run() {
        cancel();

        beacon = createBeaconTask();
        beacon.addListener(BeaconScheduler.this);
        beacon.start(config.getLastId(), config.getBeacons().getPingFreqSecs(), forceImmediatePing);
      }
    });
  }

  private void scheduleMsgStore(final ArrayList ackIds, final double initialDelaySecs, final Long signalMessageId) {
    logger.debug("schedule msgstore");
    logger.logValue("ackIds", ackIds);
    logger.logValue("initialDelaySecs", initialDelaySecs);
    logger.logValue("signalMessageId", signalMessageId);

    // Set before posting; the task reads the field when it runs, so a later call made before then
    // replaces the signal id sent. The ack download in onMessages reuses this value.
    lastSignalId = signalMessageId;
    executor().post(new Runnable() {
      @Override
      public void run() {
        cancel();
        downloader = createDownloader();
        downloader.addListener(BeaconScheduler.this);
        downloader.download(ackIds, initialDelaySecs, config.getLastId(), lastSignalId);
      }
    });
  }

  protected final MessagePoller createBeaconTask() {
    Endpoint endpoint = new Endpoint((String) selectHost(session.getAppId() + ":" + session.getSid(), config.getBeacons().getHosts()));
    return new PingPoller(session, endpoint.getHost(), endpoint.getPort());
  }

  protected final MessageDownloader createDownloader() {
    Endpoint endpoint = new Endpoint((String) selectHost(session.getAppId() + ":" + session.getSid(), config.getMsgStores().getHosts()));
    DownloadConfig downloadConfig = config.getMsgStores().getDownloadConfig();
    if (downloadConfig.isEmpty()) {
      downloadConfig = altDownloadConfig;
      logger.debug("use alternative downloader config");
    }
    return new HttpMessageDownloader(endpoint.getScheme(), endpoint.getHost(), endpoint.getPort(), session, downloadConfig);
  }

  /**
   * The same "appId:sid" key always picks the same host: Adler-32 value modulo host count, e.g.
   * value 10 with 3 hosts gives index 1. An empty array would divide by zero; configure rejects
   * empty host lists.
   */
  private static Object selectHost(String key, Object[] hosts) {
    Adler32 crc = new Adler32();
    crc.update(key.getBytes());
    return hosts[(int) (crc.getValue() % (long) hosts.length)];
  }

  //
  // MessagePoller.PollListener implementation

  @Override
  public final void onMessage(final Long lastId, final Long messageId, final String s) {
    executor().post(new Runnable() {
      @Override
      public void run() {
        logger.logValue("beacon response lastId", lastId);
        logger.logValue("messageId", messageId);
        logger.logValue("s", s);

        // A lastId from the poller replaces the stored one and polling restarts with an immediate
        // ping.
        if (lastId != null) {
          config.setLastId(lastId);
          scheduleBeacon(true);
        } else {
          // Validate response
          if (s == null) {
            logger.warn("unexpected result is received from beacon, reschedule");
            scheduleBeacon(true);
            return;
          }

          // If last notification was read then reschedule
          if (messageId != null && messageId <= config.getLastId()) {
            scheduleBeacon(true);
          } else {
            // Schedule downloader
            SessionConfig.MsgStoreConfig msgStores = config.getMsgStores();
            Integer configuredDelay = msgStores.getDelaySecs(s);
            double delaySecs;
            // Uniform in [0, configuredDelay) seconds, looked up by s; e.g. 60 gives 0 to just
            // under 60.
            if (configuredDelay != null && configuredDelay > 0) {
              delaySecs = Math.random() * configuredDelay;
              logger.debug("delayed download schedule");
              logger.verbose("delaySecs=" + String.valueOf(delaySecs));
            } else {
              delaySecs = 0.0;
            }
            scheduleMsgStore(null, delaySecs, messageId);
          }
        }
      }
    });
  }

  /**
   * Serves both listener interfaces, so a poll or a download failure resumes polling without an
   * immediate ping.
   */
  @Override
  public final void onFailure() {
    scheduleBeacon(false);
  }

  //
  // MessageDownloader.MessageListener implementation

  @Override
  public final void onMessages(final JSONObject[] messages, final long lastId) {
    executor().post(new Runnable() {
      @Override
      public void run() {
        logger.debug("msgstore response");
        for (JSONObject m : messages) {
          logger.logValue("msg[]", m);
        }
        logger.logValue("lastId", lastId);

        // Stored before dispatch, so the next request starts from the server's last id even if
        // some messages fail to parse.
        config.setLastId(lastId);

        // Dispatch messages
        ArrayList toAck = new ArrayList();
        for (JSONObject m : messages) {
          Long id = null;
          JSONObject data = null;
          try {
            // Acked only when should_ack is true and data parsed; a message without data is
            // skipped entirely.
            if (m.has("should_ack") && m.getBoolean("should_ack")) {
              id = m.getLong("id");
            }
            data = m.getJSONObject("data");
          } catch (JSONException e) {
            logger.error("unable to parse message");
            logger.logThrowable(e);
          }
          if (data != null) {
            if (id != null) {
              toAck.add(id);
              logger.verbose("to ack: " + String.valueOf(id));
            }
            dispatchMessage(data);
          }
        }
        // With nothing to ack polling resumes; otherwise a second download runs at once to send
        // the ack list.
        if (toAck.size() == 0) {
          scheduleBeacon(false);
        } else {
          scheduleMsgStore(toAck, 0.0, lastSignalId); // ack downloaded messages immediately
        }
      }
    });
  }

  //
  // Private

  private void dispatchMessage(final JSONObject data) {
    // Posted as its own task, so handlers run after the current response has been processed.
    executor().post( new Runnable() {
      @Override
      public void run() {
        logger.debug("new message");
        logger.logValue("data", data);
        synchronized (BeaconScheduler.this) {
          Iterator i = listeners.iterator();
          while (i.hasNext()) {
            MessageDispatcher s = (MessageDispatcher) i.next();
            s.dispatch(data);
          }
        }
      }
    });
  }

  List listeners = new ArrayList();
  private MessagePoller beacon;
  MessageDownloader downloader;
  private IdentityConfig session;
  SessionConfig config;
  private DownloadConfig altDownloadConfig;
  Long lastSignalId;
}
