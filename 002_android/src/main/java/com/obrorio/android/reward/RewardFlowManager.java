/*
 * Tracks reward completion ids and delivers rewards to the app. Announcements and reward messages
 * arrive as tasks on the TaskQueue thread. Announcements add ids to the store's announced set, and
 * issued rewards add ids to the issued or ignored sets. Each change recomputes the default flow's
 * is_available flag and may push the store to the subordinate events. After issuing, an ack
 * request is sent, and rewards stay disabled until the server answers "1". A 5000 ms poll of the
 * main reward event drives onRewardAvailable, and listener callbacks are posted to the main looper
 * under the manager's lock.
 */
package com.obrorio.android.reward;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.configuration.ConfigManager;
import com.obrorio.android.configuration.UrlConfiguration;
import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.download.Downloader;
import com.obrorio.android.event.Event;
import com.obrorio.android.flow.ContainerConfig;
import com.obrorio.android.flow.FlowScheduler;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.BeaconScheduler.MessageDispatcher;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webbridge.JsEventHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

public final class RewardFlowManager{
    /**
     * Handler on the main looper. Both listener callbacks are posted through it rather than called
     * on the task queue thread.
     */
    private      Handler          mainHandler  = new Handler(Looper.getMainLooper());
    /**
     * Working copy of the completion-id store. It stays null until the first accepted
     * updateConfig, and message tasks check it to decide whether to defer into pendingTasks.
     */
    CompletionIdStore config;
    Logger log = Logger.getRoot().forObject(this);
    /**
     * Holds runnables queued by message tasks while config is null. updateConfig runs them in
     * insertion order and then clears the list.
     */
    ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
    /**
     * Set and read under the manager's monitor: setListener is synchronized, and the posted
     * callbacks synchronize on the manager.
     */
    RewardListener listener;
    ConfigManager syncCallback;
    final UrlBuilder configStore;
    /**
     * False from a rewards flow launch until an ack reply of "1" or a __NO_REWARDS__ message.
     * While false, syncAvailability stores is_available as false whatever the ids say.
     */
    boolean rewardsEnabled = true;
    /**
     * Static, so it is shared by every manager in the process. Only the very first
     * syncAvailability call skips the missing-default-flow error.
     */
    private static boolean firstSync = true;
    private static String DEFAULT_FLOW_NAME = "__default_flow__";
    /**
     * Last result of the reward event's isAvailable check in pollRewards, and the value hasRewards
     * returns.
     */
    boolean rewardsAvailable = false;
    DownloadConfig ackContext;
    /**
     * Non-null while an ack download is in flight. sendAck refuses to start another until
     * cancelAck clears it.
     */
    Downloader ackRequest;
    Downloader.Callback ackCallback;

    /**
     * WeakReferences to RewardsFlow instances, namely the main reward event and the subordinates.
     * Each notification pushes the store to them and prunes cleared referents.
     */
    private LinkedList subordinateEvents = new LinkedList();

    /**
     * Used to notify developers about available rewards and issued rewards.
     */
    public static interface RewardListener {
        /**
         * Indicates that there are rewards available.
         */
        public void onRewardAvailable();

        /**
         * Indicates that a reward was issued.
         * @param rewardId id of the issued reward
         * @param amount amount of this reward
         */
        public void onReward(String rewardId, int amount);
    }

    /**
     * Creates RewardFlowManager.
     *
     * @param dispatcher message dispatcher instance
     * @param messageDispatcher json dispatcher instance
     * @param urlBuilder UrlBuilder instance for this instance
     * @param jsHandler js event handler
     * @param scheduler to handle flow
     * @param callback event callback for the reward event
     * @param syncCallback a syncCallback to be notified when the manager should forceFlush its state
     */
    public RewardFlowManager(MessageDispatcher dispatcher, NativeBridge messageDispatcher, UrlBuilder urlBuilder, JsEventHandler jsHandler, FlowScheduler scheduler, Event.EventCallback callback, ConfigManager syncCallback) {
        // Subscribes to availability messages through RewardsAvailable and to reward JSON through
        // RewardJsonHandler. It then creates and starts the main reward event, which also starts
        // polling. config is still null at this point, so the event starts without a store, and
        // initRewardEvent's checkThread applies to construction.
        log.debug("init, subscribe");
        this.configStore = urlBuilder;
        this.syncCallback = syncCallback;
        RewardsAvailable.RewardsListener rewardsListener = new RewardsAvailable.RewardsListener(this);
        RewardsAvailable.register(dispatcher, rewardsListener);
        messageDispatcher.addJsonHandler(new RewardJsonHandler(this));
        initRewardEvent(jsHandler, scheduler, callback);
    }

    /**
     * Keeps only the announced ids that are neither issued nor ignored, after first clearing
     * ForceEnqueued ids from both sets. It records the survivors as announced and resyncs without
     * forcing a notification. Example: issued {1}, ignored {2}, completions {1: other type, 2:
     * ForceEnqueued}. Id 1 is skipped, id 2 is removed from ignored and kept, so only 2 becomes
     * announced. syncCallback is flushed even when nothing survived. config must be non-null here.
     */
    void handleRewardAnnouncement(HashMap completions) {
        TaskQueue.getInstance().checkThread();
        log.debug("handling reward announcement");

        Set issued = this.config.getIssued();
        Set ignored = this.config.getIgnored();
        HashMap copy = new HashMap();
        for (Long completionId : (Set<Long>)completions.keySet()) {
            // For a ForceEnqueued id, removeIssued and removeIgnored take it out of the stored set
            // and the set is re-read, so the forced id passes the skip checks below.
            if (completions.get(completionId) == RewardsAvailable.CompletionType.ForceEnqueued) {
                if (issued.contains(completionId)) {
                    this.log.debug("was issued before");
                    this.config.removeIssued(completionId);
                    issued = this.config.getIssued();
                }
                if (ignored.contains(completionId)) {
                    this.log.debug("was ignored before");
                    this.config.removeIgnored(completionId);
                    ignored = this.config.getIgnored();
                }
                this.log.debug("forcing reward completion " + completionId);
            }
            if (issued.contains(completionId)) {
                this.log.warn("skip " + completionId + ", was already issued");
                continue;
            }
            if (ignored.contains(completionId)) {
                this.log.warn("skip " + completionId + ", was already ignored");
                continue;
            }
            copy.put(completionId, completions.get(completionId));
        }
        completions = copy;
        if (completions.size() == 0) {
            this.log.debug("nothing to do");
        } else {
            // Resetting this makes the next poll that finds rewards count as a false-to-true
            // change, so onRewardAvailable fires again.
            this.rewardsAvailable = false;
            for (Long completionId : (Set<Long>)completions.keySet()) {
                CompletionIdStore config;
                // A null key is not recorded as announced.
                if (completionId != null) {
                    this.log.logValue("completionId", completionId);
                    config = this.config;
                    long value = completionId;
                    config.addAnnounced(value);
                }
            }
            // With false, subordinates are notified only if the stored is_available flag actually
            // flips.
            this.syncAvailability(false);
        }
        if (this.syncCallback != null) {
            this.syncCallback.forceFlush();
        }
    }

    /**
     * Issues each reward, then marks as ignored every announced id that is still neither issued
     * nor ignored, so announcements this batch did not cover stop counting. Afterwards it flushes
     * the store, always notifies subordinates, and sends the ack. Example: announced {1,2,3} and
     * one reward with ids {1,2}. Ids 1 and 2 become issued, 3 becomes ignored, and is_available
     * becomes false.
     */
    void issueRewards(RewardData aRewards[]) {
        TaskQueue.getInstance().checkThread();
        boolean sendAck = true;
        // A lone __NO_REWARDS__ entry issues nothing, re-enables rewards at once, and sends no
        // ack. An empty array still takes the other branch, so it marks leftovers ignored and
        // sends the ack.
        if (aRewards.length == 1 && "__NO_REWARDS__".equals(aRewards[0].getRewardId())) {
            log.warn("no rewards");
            rewardsEnabled = true;
            sendAck = false;
        } else {
            for (RewardData reward : aRewards) {
                this.issueReward(reward);
            }
        }

        Set availableIds = this.config.getAnnounced();
        Set issued = this.config.getIssued();
        Set ignored = this.config.getIgnored();
        for (Long completionId : (Set<Long>)availableIds) {
            if (!issued.contains(completionId) && !ignored.contains(completionId)) {
                long id = completionId;
                this.config.addIgnored(id);
                this.log.logValue("newIgnoredId", completionId);
            }
        }
        if (this.syncCallback != null) {
            this.syncCallback.forceFlush();
        }
        this.syncAvailability(true);
        if (sendAck) {
            this.sendAck();
        }
    }

    /**
     * Records every completion id of the reward as issued. If any id was already issued or
     * ignored, all of the reward's ids are also marked ignored and the app is not told. Example:
     * ids {4,5} with 5 already issued, so both become issued and ignored and no onReward is
     * posted. Otherwise onReward goes to whichever listener is set when the posted runnable runs,
     * and with no listener the reward is only logged.
     */
    private void issueReward(final RewardData reward){
        TaskQueue.getInstance().checkThread();
        log.debug("doIssueReward");
        log.logValue("data", reward.getConfigString());

        Set issued = config.getIssued();
        Set ignored = config.getIgnored();

        boolean noise = false;
        long[] completionIds = reward.getCompletionIds();
        for (long completionId : completionIds) {
            if (issued.contains(completionId) || ignored.contains(completionId)) {
                log.error("the reward interferes with earlier ones, skip " + completionId);
                noise = true;
            }
        }

        // Ids are added even when noise is set, so a colliding reward still consumes all its ids.
        for (long completionId : completionIds) {
            config.addIssued(completionId);
            log.logValue("newCompletionId", completionId);
            if (noise) {
                config.addIgnored(completionId);
            }
        }
        if (noise) {
            return;
        }

        mainHandler.post(
                new Runnable() {
                    public final void run() {
                        synchronized (RewardFlowManager.this) {
                            if (listener == null) {
                                log.error("reward is received, but no listener was provided, so it is lost! " + reward.getRewardId() + ":" + reward.getAmount());
                            } else {
                                log.debug("deliver onReward to " + listener + " " + reward.getRewardId() + ", " + reward.getAmount());
                                listener.onReward(reward.getRewardId(), reward.getAmount());
                            }
                        }
                    }
                }
        );
    }

    /**
     * Starts the single ack download for the default flow's ack URLs. The store is handed to
     * configStore before buildUrl, so the URL reflects the current ids. When the stream arrives,
     * the callback joins all reply lines into one string, dropping the line breaks. It posts
     * handling of that string back to the task queue, and each outcome calls cancelAck so a later
     * ack can start. Only the exact reply "1" re-enables rewards and resyncs.
     */
    private void sendAck() {
        TaskQueue.getInstance().checkThread();
        this.log.debug("fire ack");
        // A non-null request means an earlier ack has not been cleared by cancelAck yet, so this
        // call sends nothing.
        if (this.ackRequest != null) {
            this.log.error("cannot ack, seems that already acking, something is terribly wrong, halt");
            return;
        }
        this.ackRequest = new Downloader(this.ackContext);
        this.configStore.setRewardConfig(this.config);
        UrlConfiguration url = this.config.getFlow(DEFAULT_FLOW_NAME).getAckUrls();
        this.ackRequest.setCallback(this.ackCallback = new Downloader.Callback() {
            @Override
            public final boolean onStream(String flowName, InputStream aInputStream) {
                StringBuilder sb = new StringBuilder();
                if (aInputStream == null) {
                    log.error("unable to ack");
                    cancelAck();
                    return false;
                }
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(aInputStream));
                    String currentLine;
                    while((currentLine = br.readLine()) != null) {
                        sb.append(currentLine);
                    }
                    br.close();
                } catch (IOException e) {
                    log.logThrowable(e);
                    cancelAck();
                    return false;
                }
                final String response = sb.toString();
                // The reply is handled on the task queue, because syncAvailability calls
                // checkThread and the flags are otherwise only changed there.
                TaskQueue.getInstance().post(new Runnable() {
                    private String reply = response;

                    @Override
                    public final void run() {
                        log.debug("on ack reply");
                        log.logValue("response", reply);
                        if (reply.equals("1")) {
                            rewardsEnabled = true;
                            syncAvailability(false);
                        } else {
                            log.error("unexpected response from the server, leave rewards disabled: " + reply);
                        }
                    }
                });
                cancelAck();

                return true;
            }
        });
        this.ackRequest.download("rewards_ack", this.configStore.buildUrl(url), 0.0);
    }

    /**
     * Clears the request through the task queue rather than directly, because onStream calls this
     * from the download callback. clearCallback runs only when a callback was set.
     */
    private void cancelAck() {
        TaskQueue.getInstance().post(new Runnable() {
            @Override
            public final void run() {
                if (ackRequest != null) {
                    if (ackCallback != null) {
                        ackRequest.clearCallback();
                    }
                    ackRequest = null;
                }
            }
        });
    }

    /**
     * Used to get an instance of a scheduler.
     * @return an instance of the scheduler
     */
    protected static TaskQueue getScheduler() {
        // Lets package classes such as RewardJsonHandler post work to the shared TaskQueue.
        return TaskQueue.getInstance();
    }

    /**
     * Sets the download config used for the ack request.
     * @param value download config used for ack requests
     */
    public final void setDownloadConfig(DownloadConfig value) {
        ackContext = value;
    }

    /**
     * Use this method to set new revision of the configuration in the event container.
     * @param aNewConfig new configuration
     */
    public final void updateConfig(CompletionIdStore aNewConfig) {
        // A null store, or one equal to the current store, is ignored, so pending tasks keep
        // waiting for a real revision.
        TaskQueue.getInstance().checkThread();
        this.log.debug("update config");
        if (aNewConfig == null) {
            this.log.verbose("nothing to do at 1");
            return;
        }
        if (aNewConfig.equals(this.config)) {
            this.log.verbose("nothing to do at 2");
            return;
        }

        // The manager keeps the result of copy(), while configStore receives aNewConfig itself.
        this.config = aNewConfig.copy();

        this.configStore.setRewardConfig(aNewConfig);
        // config is already set at this point, so the deferred handleRewardAnnouncement and
        // issueRewards calls take their direct paths against the new copy.
        if (this.pendingTasks.size() > 0) {
            for (Runnable r : this.pendingTasks) {
                r.run();
            }
            this.pendingTasks.clear();
        }
        // With true, subordinate events receive the new store even when is_available did not
        // change.
        this.syncAvailability(true);
    }

    /**
     * Recomputes the default flow's persisted is_available flag. The flag is true only when
     * rewards are enabled and some announced id is neither issued nor ignored. Example: enabled,
     * announced {1,2}, issued {1}; id 2 qualifies, so the flag is true, and after
     * disableRewardsFlow the same ids give false. Subordinates are notified when forced or when
     * the stored value flips, and without a default flow nothing is stored.
     */
    private void syncAvailability(boolean forceNotify) {
        TaskQueue.getInstance().checkThread();
        // Stack element 1 is the caller, so the log shows which path triggered the sync.
        this.log.debug("syncAvailability " + this.rewardsEnabled + " by " + new Exception("trace").getStackTrace()[1]);
        ContainerConfig defaultFlow = this.config.getFlow(DEFAULT_FLOW_NAME);
        if (defaultFlow != null) {
            ContainerConfig c = defaultFlow;
            // The previous value defaults to false, so a first computation of false does not count
            // as a change.
            boolean wasAvailable = defaultFlow.storage.getBoolean("is_available", Boolean.valueOf(false));
            boolean isAvailable = false;
            if (this.rewardsEnabled) {
                Set availableIds = this.config.getAnnounced();
                Set issued = this.config.getIssued();
                Set ignored = this.config.getIgnored();
                boolean available = false;
                // available while some announced id is neither issued nor ignored
                for (Long id : (Set<Long>) availableIds) {
                    if (!issued.contains(id) && !ignored.contains(id)) {
                        available = true;
                        break;
                    }
                }
                isAvailable = available;
            }
            this.log.logValue("newIsAvail", isAvailable);
            defaultFlow.storage.putBoolean("is_available", Boolean.valueOf(isAvailable));
            if (forceNotify || wasAvailable != isAvailable) {
                this.notifySubordinates();
            }
        } else if (!firstSync) {
            this.log.error("no default flow config was found");
        }
        firstSync = false;
    }

    /**
     * Pushes the manager's current store into each live event through setConfig, and drops
     * references whose event has been collected.
     */
    private void notifySubordinates() {
        Iterator iterator = subordinateEvents.iterator();
        while (iterator.hasNext()) {
            WeakReference subordRef = (WeakReference)iterator.next();
            RewardsFlow event = (RewardsFlow)subordRef.get();
            if (event == null) {
                iterator.remove();
                continue;
            }
            event.setConfig(config);
        }
    }

    /**
     * Elaborates and provides subordinate event for this configuration which could be inserted to
     * another configuration.
     *
     * @param name used in the log tag of the event
     * @return a removable event (you should null this reference to make it gc collect)
     */
    public final RewardsFlow createSubordinateEvent(String name, JSONObject aTemplateParams, JsEventHandler jsEventHandler, Event.EventCallback callback) {
        // Builds a SubordinateRewardEvent over the current store, which is null before the first
        // updateConfig. It is held only weakly, so it receives later store pushes until the caller
        // drops it, and launching it disables rewards just as the main event does.
        TaskQueue.getInstance().checkThread();
        this.log.debug("create subordinate reward event " + name);
        RewardsFlow result = new SubordinateRewardEvent(name, aTemplateParams, jsEventHandler, this.config, callback);
        result.setBeforeLaunch(new Runnable() {
            @Override
            public final void run() {
                disableRewardsFlow();
            }
        });
        this.subordinateEvents.add(new WeakReference(result));
        return result;
    }

    /**
     * Runs before a rewards flow launches. It turns rewards off until an ack reply of "1" or a
     * __NO_REWARDS__ message, and resyncs so is_available becomes false.
     */
    private void disableRewardsFlow() {
        TaskQueue.getInstance().checkThread();
        this.rewardsEnabled = false;
        this.log.debug("disable rewards flow until not acked");
        this.syncAvailability(false);
    }

    /**
     * Starts the main reward event with empty template params, the shared configStore, the real
     * scheduler and the current store. It registers that event for store pushes and begins the
     * poll loop.
     */
    private void initRewardEvent(JsEventHandler jsEventHandler, FlowScheduler scheduler, Event.EventCallback callback) {
        TaskQueue.getInstance().checkThread();
        this.log.debug("init reward event");

        this.rewardEvent = new RewardsFlow(callback);
        this.rewardEvent.setBeforeLaunch(new Runnable() {
            @Override
            public final void run() {
                disableRewardsFlow();
            }
        });
        this.rewardEvent.start(new JSONObject(), jsEventHandler, this.configStore, scheduler, this.config, null);

        this.subordinateEvents.add(new WeakReference(this.rewardEvent));

        this.pollRewards();

    }

    /**
     * Set once in initRewardEvent during construction. pollRewards and refresh use it without a
     * null check.
     */
    private RewardsFlow rewardEvent;

    /**
     * Used to get a reward event instance.
     * @return the main reward event
     */
    public final RewardsFlow getRewardEvent() {
        return rewardEvent;
    }

    /**
     * Polls the reward event for available rewards and reschedules itself.
     */
    private synchronized void pollRewards() {
        // The method is synchronized because hasRewards reads rewardsAvailable from other threads.
        // onRewardAvailable is posted only on a false-to-true change, so polls returning false,
        // true, true post a single callback. Each call schedules the next one 5000 ms later, so
        // the single call from initRewardEvent keeps the poll running.
        TaskQueue.getInstance().checkThread();
        boolean hadRewards = this.rewardsAvailable;
        this.rewardsAvailable = this.rewardEvent.isAvailable("syncHasRewards");
        if (this.rewardsAvailable && !hadRewards) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (RewardFlowManager.this) {
                        if (listener != null) {
                            log.debug("deliver onRewardAvailable to " + listener);
                            listener.onRewardAvailable();
                        } else {
                            log.debug("rewards are available but no listener is found, skip");
                        }
                    }
                }
            });
        }
        TaskQueue.getInstance().postDelayed(new Runnable() {
            @Override
            public final void run() {
                pollRewards();
            }
        }, 5000);
    }

    /**
     * Used to get aware whether rewards are available
     * @return whether the reward event reported available rewards
     */
    public final synchronized boolean hasRewards() {
        return rewardsAvailable;
    }

    /**
     * Fires the reward event again.
     */
    public final void refresh() {
        rewardEvent.fire();
    }


    /**
     * Use to set the handler which will be notified about rewards.
     * @param listener instance, the previous one will be detached
     */
    public final synchronized void setListener(RewardListener listener) {
        this.listener = listener;
    }


}
