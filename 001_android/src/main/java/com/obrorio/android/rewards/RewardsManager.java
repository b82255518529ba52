/*
 * Tracks reward completion ids and turns server announcements and UI reward results into listener
 * callbacks and a server acknowledgement. Announcements and issued rewards arrive from the router
 * and the UI controller, are moved onto the Obrorio thread, and are held in deferredCommands until
 * the first config arrives through setRewardEventConfig. Each change recomputes the default flow's
 * availability from the announced, issued and ignored id sets, and pushes the config to the weakly
 * held reward events. Showing the reward UI disables rewards until an ack reply of 1 or a
 * no-rewards result re-enables them. Listener callbacks run on the main thread under the instance
 * lock.
 */
package com.obrorio.android.rewards;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.Downloader;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.events.Event;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;
import com.obrorio.android.services.UrlManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class handles rewards by issuing callbacks if there are issued rewards (RewardListener interface) to let publisher
 * give rewards to user, as well as publishes to the server the fact that the reward was issued. This class also
 * implements the ability to show flows in reward mode, see method showRewards.
 *
 */
public class RewardsManager {

    /**
     * Key of the flow config whose availability flag and ack URL config this class reads and
     * updates.
     */
    public static final String DEFAULT_FLOW_KEY = "__default_flow__";
    private final UrlManager urlManager;

    /**
     * Listener to issued rewards.
     */
    public static interface RewardsListener {

        /**
         * Will be called when some reward were issued and are ready to be rewarded to the user.
         * The method will be called only on the main thread
         */
        void onReward(String rewardId, int amount);

        /**
         * Will be called when the first rewards were become available for user.
         * The method will be called only on the main thread
         */
        void onRewardAvailable();
    }

    /**
     * Weak references let events that nothing else holds be collected; syncChildren drops the
     * cleared entries.
     */
    private LinkedList<WeakReference<RewardEvent>> rewardEvents = new LinkedList<WeakReference<RewardEvent>>();

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Holds the announced, issued and ignored completion id sets. It is null until the first
     * setRewardEventConfig, which is why incoming work is deferred until then.
     */
    private RewardEventConfig rewardConfig;

    /**
     * here temporary save commands which waits for reward config to come. Once new rewardsConfig is ready those
     * commands will be run
     */
    private ArrayList<Runnable> deferredCommands = new ArrayList<Runnable>();

    /**
     * Cleared when a reward flow is about to be shown, and set again by an ack reply of 1 or a
     * no-rewards result. While false, syncAvailability reports the default flow as unavailable.
     */
    private boolean enabled = true;

    private DownloaderConfig downloaderConfig;

    /**
     * Must run on the Obrorio thread, because initRewardEvent checks the thread.
     */
    public RewardsManager(Router router, UiController uiController, UrlManager urlManager, Brain brain, FlowRunner flowRunner,
                          Event.EventListener eventListener) {

        logger.d("init, subscribe");

        this.urlManager = urlManager;

        ComBusRewardAnnouncementMsg.subscribe(router, new ComBusRewardAnnouncementMsg.Delegate() {

            public void gotMessage(final ComBusRewardAnnouncementMsg msg) {

                // Hops to the Obrorio thread so that rewardConfig and deferredCommands are touched
                // only there.
                getObrorioThread().post(new Runnable() {
                    public void run() {

                        final HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds = msg.getCompletionIds();

                        logger.d("reward is available");

                        logger.v("msg", msg);

                        // Without a config the ids cannot be filtered, so the captured map is
                        // replayed later by setRewardEventConfig in arrival order.
                        if(rewardConfig == null) {
                            // just save command
                            logger.v("deferred");
                            deferredCommands.add(new Runnable() {
                                public void run() {
                                    onRewardAnnounced(newCompletionIds);
                                }
                            });
                        } else {
                            onRewardAnnounced(newCompletionIds);
                        }
                    }
                });
            }
        });

        uiController.addRewardIssuedListener(new UiController.OnRewardReceivedListener() {
            public void onRewardReceived(final JSONObject data) {
                getObrorioThread().post(new Runnable() {
                    public void run() {
                        logger.d("reward is issued");
                        logger.v("data", data);
                        try {
                            // A missing rewards array or a malformed entry throws JSONException,
                            // which drops the whole batch after it is logged.
                            JSONArray ar = data.getJSONArray("rewards");
                            final IssueRewardCommandData[] issueData = new IssueRewardCommandData[ar.length()];
                            for(int i = 0; i < ar.length(); i ++) {
                                JSONObject rewardsData = ar.getJSONObject(i);
                                issueData[i] = new IssueRewardCommandData(
                                        new DummyJson(rewardsData)
                                );
                            }
                            if(rewardConfig == null) {
                                deferredCommands.add(new Runnable() {
                                    public void run() {
                                        onRewardsIssued(issueData);
                                    }
                                });
                            } else {
                                onRewardsIssued(issueData);
                            }
                        } catch (JSONException e) {
                            logger.e(e);
                        }
                    }
                });
            }
        });

        initRewardEvent(brain, flowRunner, eventListener);
    }

    private void onRewardAnnounced(final HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> newCompletionIds) {
        getObrorioThread().check();
        logger.d("handling reward announcement");

        // An id is kept only if it is neither issued nor ignored. For example, incoming {5,6,7}
        // with 5 issued and 6 ignored leaves {7}.
        Set<Long> completionIds = rewardConfig.getIssuedCompletionIds();
        Set<Long> ignoredCompletionIds = rewardConfig.getIgnoredCompletionIds();
        HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType> filtered =
                new HashMap<Long, ComBusRewardAnnouncementMsg.CompletionType>();
        for(Long completionId : newCompletionIds.keySet()) {
            if(completionIds.contains(completionId)) {
                logger.w("skip " + completionId + ", was already issued");
                continue;
            }
            if(ignoredCompletionIds.contains(completionId)) {
                logger.w("skip " + completionId + ", was already ignored");
                continue;
            }
            filtered.put(completionId, newCompletionIds.get(completionId));
        }

        if(filtered.size() == 0) {
            logger.d("nothing to do");
            return;
        }

        // Resetting the flag makes the next periodic syncHasRewards see a false-to-true change, so
        // onRewardAvailable fires again if the event is available.
        hasRewards = false;
        for(Long completionId : filtered.keySet()) {
            if(completionId != null) {
                logger.v("completionId", completionId);
                rewardConfig.addAnnouncedCompletionId(completionId);
            }
        }
        // Not forced, so children are updated only if the default flow's availability flips.
        syncAvailability(false);
    }

    private void onRewardsIssued(IssueRewardCommandData[] issueRewardData) {
        getObrorioThread().check();

        boolean makeAck = true;
        // A single entry with the sentinel id means there was nothing to give. Rewards are
        // re-enabled and no ack is sent.
        if(issueRewardData.length == 1 && "__NO_REWARDS__".equals(issueRewardData[0].getRewardId())) {
            logger.w("no rewards");
            enabled = true;
            makeAck = false;
        } else {
            for(IssueRewardCommandData data : issueRewardData) {
                doIssueReward(data);
            }
        }

        Set<Long> announcedCompletionIds = rewardConfig.getAnnouncedCompletionIds();
        Set<Long> iss = rewardConfig.getIssuedCompletionIds();
        Set<Long> ign = rewardConfig.getIgnoredCompletionIds();
        // Announced ids that this batch leaves unclaimed become ignored, so they stop counting
        // toward availability and are filtered from later announcements. For example, announced
        // {1,2} with reward ids {1} marks 2 ignored.
        for(Long newIgnored : announcedCompletionIds) {
            if(!iss.contains(newIgnored) && !ign.contains(newIgnored)) {
                rewardConfig.addIgnoredCompletionId(newIgnored);
                logger.v("newIgnoredId", newIgnored);
            }
        }

        // Forced, so every reward event receives the updated id sets even when availability is
        // unchanged.
        syncAvailability(true);

        if(makeAck) {
            fireAck();
        }
    }

    /**
     * Records a reward's completion ids and, unless one of them was already issued or ignored,
     * notifies the listener.
     */
    private void doIssueReward(final IssueRewardCommandData data) {
        getObrorioThread().check();
        logger.d("doIssueReward");
        logger.v("data", data.toDebugString());

        Set<Long> oldIssCompletionId = rewardConfig.getIssuedCompletionIds();
        Set<Long> oldIgnoredIssCompletionId = rewardConfig.getIgnoredCompletionIds();

        long[] newCompletionIds = data.getCompletionIds();

        boolean doSkip = false;
        // One overlapping id taints the whole reward. With ids {3,4} and 4 already issued, both 3
        // and 4 are marked issued and ignored, and no callback is posted.
        for(long newCompletionId : newCompletionIds) {
            if(oldIssCompletionId.contains(newCompletionId) ||
                    oldIgnoredIssCompletionId.contains(newCompletionId)) {
                logger.e("the reward interferes with earlier ones, skip " + newCompletionId);
                doSkip = true;
            }
        }

        for(long newCompletionId : newCompletionIds) {
            rewardConfig.addIssuedCompletionId(newCompletionId);
            logger.v("newCompletionId", newCompletionId);

            if(doSkip) {
                // insure we do not re-issue interfering rewards, once newer reward was issued
                rewardConfig.addIgnoredCompletionId(newCompletionId);
            }
        }

        if(doSkip) {
            return;
        }

        // The listener runs on the main thread and is read under the instance lock, matching
        // setRewardsListener. If none is set, the reward is only logged.
        handler.post(new Runnable() {
            public void run() {
                synchronized(RewardsManager.this) {
                    if(rewardsListener == null) {
                        logger.e("reward is received, but no listener was provided, so it is lost! " +
                                data.getRewardId() + ":" + data.getAmount());
                    } else {
                        rewardsListener.onReward(data.getRewardId(), data.getAmount());
                    }
                }
            }
        });
    }

    /**
     * Non-null while an ack request is in flight; fireAck refuses to start a second one until it
     * is released.
     */
    private Downloader ackDownloader;

    private Downloader.OnDownloaderResult ackDownloaderCallback;

    /**
     * Posts listener callbacks to the main thread
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the acknowledgement to the default flow's ack URL; the reply decides whether rewards
     * are re-enabled.
     */
    private void fireAck() {
        getObrorioThread().check();
        logger.d("fire ack");

        if(ackDownloader != null) {
            logger.e("cannot ack, seems that already acking, something is terribly wrong, halt");
            return;
        }
        ackDownloader = new Downloader(downloaderConfig);

        urlManager.setRewardEventConfig(rewardConfig);

        final UrlConfig ackUrl = rewardConfig.getFlowConfig(DEFAULT_FLOW_KEY).getAckUrlConfig();

        ackDownloaderCallback = new Downloader.OnDownloaderResult() {
            // Only the response text is built here, and the state change is posted to the Obrorio
            // thread. A null stream means the request failed, and rewards stay disabled.
            public boolean onDownloaderResult(String downloadId, final InputStream is) {
                if(is == null) {
                    logger.e("unable to ack");

                    releaseAckDownloader();
                    return false;
                } else {
                    final StringBuilder respbuf = new StringBuilder();
                    try {
                        // Lines are joined without separators, so a reply of 1 followed by a
                        // newline still compares equal to 1.
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));

                        String inputLine;

                        while ((inputLine = in.readLine()) != null) {
                            respbuf.append(inputLine);
                        }

                        in.close();
                    } catch(IOException e) {
                        logger.e(e);
                        releaseAckDownloader();
                        return false;
                    }

                    final String response = respbuf.toString();

                    // State changes happen on the Obrorio thread, where the other reward state is
                    // touched.
                    getObrorioThread().post(new Runnable() {
                        public void run() {
                            logger.d("on ack reply");
                            logger.v("response", response);

                            // Only an exact body of 1 re-enables rewards and rechecks
                            // availability.
                            if(response.equals("1")) {
                                enabled = true;
                                syncAvailability(false);

                            } else {
                                // never re-enable rewards when something goes wrong
                                logger.e("unexpected response from the server, leave rewards disabled: " + response);
                            }

                        }

                    });

                    releaseAckDownloader();
                }
                return true;
            }

        };

        ackDownloader.subscribeOnResultListener(ackDownloaderCallback);
        ackDownloader.download("rewards_ack", urlManager.buildUrl(ackUrl), 0);
    }

    /**
     * Posted, so ackDownloader is only cleared on the Obrorio thread.
     */
    private void releaseAckDownloader() {
        // The callback is unsubscribed before the reference is dropped, so this downloader
        // instance no longer reports to it.
        getObrorioThread().post(new Runnable() {
            public void run() {
                if(ackDownloader != null) {
                    if (ackDownloaderCallback != null) {
                        ackDownloader.unsubscribeOnResultListener(ackDownloaderCallback);
                    }

                    ackDownloader = null;
                }

            }

        });
    }

    /**
     * Every method that changes state either checks that it runs on this thread or posts work to
     * it.
     */
    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }


    public void setDownloaderConfig(DownloaderConfig downloaderConfig) {
        this.downloaderConfig = downloaderConfig;
    }

    /**
     * Null configs and configs equal to the current one are ignored; otherwise this instance keeps
     * its own cloneConfig result.
     */
    public void setRewardEventConfig(RewardEventConfig rewardConfig) {
        getObrorioThread().check();
        logger.d("update config");
        if(rewardConfig == null) {
            logger.v("nothing to do at 1");
            return;
        }

        if(rewardConfig.equals(this.rewardConfig)) {
            logger.v("nothing to do at 2");
            return;
        }
        
        this.rewardConfig = rewardConfig.cloneConfig();

        urlManager.setRewardEventConfig(rewardConfig);

        // Deferred announcements and issued batches run in arrival order now that a config exists,
        // and then the list is emptied.
        if(deferredCommands.size() > 0) {
            for(Runnable r : deferredCommands) {
                r.run();
            }
            deferredCommands.clear();
        }

        // Forced, so reward events get the new config even if availability is unchanged.
        syncAvailability(true);
    }

    /**
     * Sets the default flow's isAvailable to true only when rewards are enabled and some announced
     * id is neither issued nor ignored. For example, announced {1,2}, issued {1} and ignored {}
     * gives true. Children are updated when forced or when the flag flips.
     */
    private void syncAvailability(boolean forceSyncChildren) {
        getObrorioThread().check();

        logger.d("syncAvailability");

        FlowConfig fc = rewardConfig.getFlowConfig(DEFAULT_FLOW_KEY);
        if(fc != null) {

            boolean oldIsAvail = fc.getIsAvailable();

            boolean newIsAvail;

            if(enabled) {
                Set<Long> announcedCompletionIds = rewardConfig.getAnnouncedCompletionIds();

                Set<Long> iss = rewardConfig.getIssuedCompletionIds();
                Set<Long> ign = rewardConfig.getIgnoredCompletionIds();

                newIsAvail = false;
                for(Long compId : announcedCompletionIds) {
                    if(!iss.contains(compId) && !ign.contains(compId)) {
                        newIsAvail = true;
                        break;
                    }
                }
            } else {
                newIsAvail = false;
            }

            logger.v("newIsAvail", newIsAvail);

            fc.setIsAvailable(newIsAvail);

            if(forceSyncChildren || oldIsAvail != newIsAvail) {
                syncChildren();
            }

        } else {
            logger.e("no default flow config was found");
        }
    }

    /**
     * Pushes the current config to each live reward event and removes references that were
     * collected.
     */
    private void syncChildren() {
        Iterator<WeakReference<RewardEvent>> i = rewardEvents.iterator();
        while(i.hasNext()) {
            RewardEvent e = i.next().get();
            if(e == null) {
                i.remove();
                continue;
            }
            e.setConfig(rewardConfig);
        }
    }

    /**
     * The new event shares this manager's config and, like the main event, disables rewards before
     * its flow is shown. It is held only weakly here, so the caller must keep a reference to it.
     */
    public RewardEvent createSubordinateRewardEvent(String originalEventName, Map<String, Object> eventParameters,
                                                    Brain brain, Event.EventListener eventListener) {
        getObrorioThread().check();
        logger.d("create subordinate reward event");
        RewardEvent e = new SubordinateRewardEvent(originalEventName, eventParameters, brain,
                rewardConfig, eventListener);
        e.setFlowBeforeTriggerRunnable(new Runnable() {
            public void run() {
                onBeforeRewardUiIsShown();
            }
        });
        rewardEvents.add(new WeakReference<RewardEvent>(e));
        return e;
    }

    private void onBeforeRewardUiIsShown() {
        getObrorioThread().check();
        enabled = false;

        logger.d("disable rewards flow until not acked");

        // Not forced, so children receive the config only if availability actually drops.
        syncAvailability(false);
    }
    
    // reward event used to show the rewards flow, see showRewards
    private RewardEvent rewardEvent;

    /**
     * Last value seen by syncHasRewards; callers read it through the synchronized hasRewards().
     */
    private boolean hasRewards = false;

    /**
     * Runs from the constructor before any config exists, so the main event is initialised with a
     * null config and receives one later through syncChildren.
     */
    private void initRewardEvent(Brain brain, FlowRunner flowRunner, Event.EventListener listener) {
        getObrorioThread().check();
        logger.d("init reward event");

        rewardEvent = new RewardEvent(listener);

        rewardEvent.setFlowBeforeTriggerRunnable(new Runnable() {
            public void run() {
                onBeforeRewardUiIsShown();
            }
        });

        rewardEvent.init(new HashMap<String, Object>(), brain, urlManager, flowRunner, rewardConfig, null);

        rewardEvents.add(new WeakReference<RewardEvent>(rewardEvent));

        syncHasRewards();
    }

    /**
     * Reschedules itself every 5000 ms on every run. onRewardAvailable is posted only when the
     * main event's availability changes from false to true.
     */
    private synchronized void syncHasRewards() {
        getObrorioThread().check();

        boolean oldHasRewards = hasRewards;
        hasRewards = rewardEvent.isAvailable();

        if(hasRewards && !oldHasRewards) {
            handler.post(new Runnable() {
                public void run() {
                    synchronized(RewardsManager.this) {
                        if(rewardsListener != null) {
                            rewardsListener.onRewardAvailable();
                        } else {
                            logger.d("rewards are available but no listener is found, skip");
                        }
                    }
                }
            });
        }

        getObrorioThread().postDelayed(new Runnable() {
            public void run() {
                syncHasRewards();
            }
        }, 5000);
    }

    /**
     * Returns whether the reward event was available at the last periodic check.
     */
    public synchronized boolean hasRewards() {
        return hasRewards;
    }

    /**
     * Fires the reward event to show the rewards flow.
     */
    public void showRewards() {
        // The event's before-trigger runnable disables rewards until an ack reply or a no-rewards
        // result re-enables them.
        rewardEvent.fire();
    }

    /**
     * Read and written only under the instance lock.
     */
    private RewardsListener rewardsListener;

    /**
     * Sets the rewards listener (RewardListener) implementation which will be notified of the reward events. It should be
     * no more than 1 rewards listener per application.
     */
    public synchronized void setRewardsListener(RewardsListener listener) {
        this.rewardsListener = listener;
    }
}
