/*
 * Contract for a poller that starts from a message id, reports each reply to its listeners, and
 * stops.
 */
package com.obrorio.android.messaging;

interface MessagePoller {
    interface PollListener {
        void onMessage(Long lastReceiveMessageId, Long messageId, String status);
    }

    void start(long lastDownloadedMessageId, double timeoutSecs, boolean delayFirst);

    MessagePoller addListener(PollListener onNetworkTaskComplete);

    void stop();
}
