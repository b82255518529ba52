/*
 * Polls a server over UDP for new messages. Each start call runs a background thread that sends a
 * JSON ping with the app id, sid and last known id, hands one usable reply to every listener, and
 * then ends. Failed pings are retried with a pause. stop() sets a shared flag, drops the listeners
 * and wakes a waiting thread, and a stopped instance refuses further starts.
 */
package com.obrorio.android.messaging;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.core.SafeThread;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.user.IdentityConfig;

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

/**
 * Each start call runs one background thread that pings until a single usable reply is
 * dispatched, then ends.
 */
final class PingPoller implements MessagePoller {
    private Logger log = Logger.getRoot().child("ComBus" + getClass().getSimpleName());
    private IdentityConfig session;
    private String host;
    private int port;
    /**
     * Guarded by this. It is checked both in the receive loop and in the retry loop, so a stop
     * ends either one.
     */
    protected boolean stopped;
    /**
     * PollListener entries, guarded by this. The list is cleared on stop, so no listener hears a
     * reply after that.
     */
    private ArrayList listeners = new ArrayList();

    public PingPoller(IdentityConfig  session, String host, int port) {
        this.session = session.copy();
        this.host = host;
        this.port = port;
    }

    /**
     * Returns null on a host, socket or I/O failure, or when no reply arrives in time. Returns an
     * empty object when the reply is not valid JSON, which start then treats as an unknown
     * response.
     */
    protected final JSONObject ping(long id, double timeoutSeconds) {
        DatagramSocket socket = null;
        JSONObject result = null;
        try {
            socket = new DatagramSocket();
            socket.setReceiveBufferSize(256);
            socket.setSendBufferSize(1024);
            InetAddress address = InetAddress.getByName(host);

            JSONObject json = new JSONObject();
            json.put("app_id", session.getAppId());
            json.put("sid", session.getSid());
            json.put("last_id", id);

            String sendPacket = json.toString();
            socket.send(new DatagramPacket(
                sendPacket.getBytes(),
                sendPacket.getBytes().length,
                address,
                port
            ));
            log.debug("do ping");
            log.logValue("sendPacket", sendPacket + " (" + host + ":" + port + ")");

            // DatagramPacket truncates any reply longer than 1024 bytes.
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            // A one-second receive timeout wakes the loop often enough to check the overall
            // deadline and the stop flag. For example, with timeoutSeconds 5 the loop gives up on
            // the first timeout at or after 5000 ms.
            socket.setSoTimeout(1000);
            final long startTime = new Date().getTime();
            final double timeoutMsec = timeoutSeconds * 1000.0;

            String data = null;
            log.debug("wait");
            log.logValue("replyTimeoutSecs", timeoutSeconds);
            while (true) {
                try {
                    socket.receive(receivePacket);
                    log.debug("data received");
                    data = new String(receivePacket.getData(), 0, receivePacket.getLength(), "UTF-8");
                    log.logValue("data", data);
                } catch(SocketTimeoutException e) {
                    long delta = new Date().getTime() - startTime;

                    if (delta >= timeoutMsec){
                        log.debug("timeout " + e);
                        break;
                    }
                }

                synchronized(this) {
                    if (stopped)
                        break;   //break anyway
                }

                if (data != null) {
                    break;
                }
            }

            if (data != null) {
                result = new JSONObject(data);
            }
        } catch (UnknownHostException e) {
            // just log, the caller retries
            log.logThrowable(e);
        } catch (SocketException e) {
            // just log, the caller retries
            log.logThrowable(e);
        } catch (JSONException e) {
            result = new JSONObject();
            log.logThrowable(e);
        } catch (IOException e) {
            // just log, the caller retries
            log.logThrowable(e);
        } finally {
            if (socket != null)
                socket.close();
        }
        return result;
    }

    /**
     * Each call starts its own thread, so overlapping calls poll in parallel and each delivers its
     * own reply.
     */
    public final synchronized void start(final long lastDownloadedMessageId,
                                         final double timeoutSecs, final boolean delayFirst) {
        if (stopped)
            throw new RuntimeException("unable to start, was shutted down, use a new object");

        log.logValue("ping lastDownloadedMessageId", lastDownloadedMessageId);
        log.logValue("timeoutSecs", timeoutSecs);

        new SafeThread(new Runnable() {

            @Override
            public void run() {
                // Waits one full timeout before the first ping. stop() can cut this wait short
                // through notify.
                if (delayFirst)
                    waitMillis(timeoutSecs);

                while (true) {
                    synchronized (PingPoller.this) {
                        if (stopped)
                            break;
                    }

                    long startTime = AppUtils.currentTimeSeconds();
                    JSONObject result = ping(lastDownloadedMessageId, timeoutSecs);
                    long endTime = AppUtils.currentTimeSeconds();

                    // Times are whole seconds. A failure that came back in under half the timeout
                    // pauses for the rest of it. For example, with timeoutSecs 10, a failure after
                    // 1 s gives delta 9 and a 9000 ms wait, while a failure after 6 s retries at
                    // once.
                    if (result == null) {
                        if (endTime - startTime < timeoutSecs / 2.0) {
                            long delta = (long) (timeoutSecs - (endTime - startTime));
                            log.debug("error, wait");
                            log.logValue("delta", delta);
                            waitMillis(delta);
                        }
                        continue;
                    }

                    try {
                        Long id, lastId;
                        id = lastId = null;
                        String status = null;
                        // An "s" status needs message_id unless the status is "n". Otherwise the
                        // reply must carry last_id. Any other reply, including the empty object
                        // from a bad parse, is retried after a wait.
                        if (result.has("s")) {
                            status = result.getString("s");
                            if (!status.equals("n")) {
                                id = result.getLong("message_id");
                            }
                        } else if (result.has("last_id")) {
                            lastId = result.getLong("last_id");
                        } else {
                            log.error("unknown response from server is received");
                            waitMillis(timeoutSecs);
                            continue;
                        }

                        synchronized (PingPoller.this) {
                            // may have been stopped while waiting for the reply
                            if (!stopped)
                                dispatch(lastId, id, status);
                        }

                        // There is one dispatch per start call, so the caller starts again for
                        // the next poll.
                        break;

                    } catch (JSONException e) {
                        log.logThrowable(e);
                        // avoid 100% cpu
                        waitMillis(timeoutSecs);
                    }
                }
            }
        }).start();
    }

    /**
     * Takes seconds and waits on this monitor so that stop() can wake it. A non-positive value
     * becomes wait(0), which blocks until notified.
     */
    private synchronized void waitMillis(final double timeoutSecs) {
        long waitMsecs = Math.max(0, (long)(timeoutSecs*1000));
        log.debug("doWait");
        log.logValue("waitMsecs", waitMsecs);
        try {
            wait(waitMsecs);
        } catch (InterruptedException e) {
            log.logThrowable(e);
        }
    }

    /**
     * Listeners run on the polling thread with the lock held, in the order they were added.
     */
    private synchronized void dispatch(Long lastId, Long id, String status) {
        for (Object obj : listeners) {
            MessagePoller.PollListener listener = (MessagePoller.PollListener) obj;
            listener.onMessage(lastId, id, status);
        }
    }

    public final synchronized MessagePoller addListener(PollListener onNetworkTaskComplete) {
        listeners.add(onNetworkTaskComplete);
        return this;
    }

    /**
     * notify wakes one thread blocked in waitMillis. A thread inside ping sees the flag within
     * about a second.
     */
    public final synchronized void stop() {
        stopped = true;
        listeners.clear();
        notify();
    }
}
