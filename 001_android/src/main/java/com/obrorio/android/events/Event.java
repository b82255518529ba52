/*
 * Decides whether a named event can show its flow and runs that flow through the FlowRunner,
 * optionally with a reward flow before it, after it or in its place. The flow config comes from
 * the brain and is cached with the time it was set. The next isAvailable recalculates it once a
 * new EventConfig invalidates it or it outlives its TTL. init supplies the brain, URL manager,
 * runner and config, so the other methods depend on it having run. fire checks availability on the
 * ObrorioThread, then reports onUnavailable, or asks shouldOpen and starts the flows, with
 * onClosed sent from the runner's callback.
 */
package com.obrorio.android.events;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.downloader.HttpClient;
import com.obrorio.android.downloader.HttpClientBase;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.rewards.RewardEvent;
import com.obrorio.android.rewards.RewardsManager;
import com.obrorio.android.services.UrlManager;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named event whose flow config is calculated by the brain and cached with a TTL. Most methods
 * check that they run on the ObrorioThread.
 */
public class Event {
    private String eventName;
    private String fullName;
    private String jsonStringInfo = "{}";
    private Date currentFlowLastUpdatedTs;
    private EventListener eventListener;
    private Brain brain;
    private FlowRunner flowRunner;
    protected Logger logger;
    protected FlowConfig currentFlowConfig;
    private TouchpointInfo touchpointInfo;
    /**
     * Sentinel for a failed brain calculation, recognized by identity. Its TTL of 10 seconds means
     * a failure is retried on the first isAvailable after ten seconds.
     */
    private static final FlowConfig NOT_AVAILABLE = new FlowConfig(null);

    static {
        NOT_AVAILABLE.setTtl(10);
    }

    protected EventConfig config;
    private UrlManager urlManager;
    /**
     * Subordinate event whose flow serves as the reward flow; it stays null when no RewardsManager
     * is given.
     */
    private Event rewardEvent;

    public Event(String eventName, EventListener eventListener) {
        this.currentFlowLastUpdatedTs = new Date();
        this.logger = Logger.getRootLogger().createChildLogger("Event[" + eventName + "]");
        this.eventName = eventName;
        this.fullName = eventName;
        this.eventListener = eventListener;
    }

    public interface EventListener {

        boolean shouldOpen(String eventName);

        void onClosed(String eventName);

        void onUnavailable(String eventName);
    }

    public void init(Map<String, Object> info, Brain brain, UrlManager urlManager, FlowRunner runner, EventConfig config, RewardsManager rm) {
        getObrorioThread().check();
        logger.d("init");
        logger.v("eventName");

        // Only these three event names get a suffix. Example: button_clicked with info name=ok
        // becomes button_clicked_ok, and without a name it becomes button_clicked_UNDEFINED.
        boolean appendFullName = ("button_clicked".equals(eventName) || "show_ui".equals(eventName) || "hide_ui".equals(eventName));
        if (info != null) {
            JSONObject jsonInfo = new JSONObject();
            // Each entry that JSONObject rejects is logged and dropped; the remaining entries are
            // still sent to the brain as jsonStringInfo.
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                try {
                    logger.v("info[" + entry.getKey() + "]", entry.getValue());
                    jsonInfo.put(entry.getKey(), entry.getValue());
                } catch (JSONException jsonException) {
                    logger.e(jsonException);
                }
            }
            if (appendFullName) {
                /* these events get their full name from the "name" suffix */
                Object subname = info.get("name");
                if (subname != null) {
                    fullName += "_" + subname.toString();
                } else {
                    fullName += "_UNDEFINED";
                    logger.w("cannot define subname");
                }
            }

            logger.v("fullName", fullName);
            // The logger is rebuilt so that later messages carry the full name.
            logger = Logger.getRootLogger().createChildLogger("Event[" + fullName + "]");
            jsonStringInfo = jsonInfo.toString();
        }
        this.brain = brain;
        this.urlManager = urlManager;
        flowRunner = runner;
        if (rm != null) {
            // The reward event is created from eventName, not fullName.
            rewardEvent = rm.createSubordinateRewardEvent(eventName, info, brain, eventListener);
        }
        setConfig(config);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    public void setConfig(EventConfig config) {
        getObrorioThread().check();
        logger.d("set config");

        if (config == null) {
            // we cannot recalculate something without this config
            logger.d("nothing to do");
            return;
        }
        // An equal config keeps the cached flow. Any other config is stored via cloneConfig and
        // forces a recalculation.
        if (config.equals(this.config)) {
            // no changes at config - no changes at flow
            logger.d("nothing to do(2)");
            return;
        }
        this.config = config.cloneConfig();
        invalidate();
    }

    public void invalidate() {
        logger.d("invalidate");
        setCurrentFlowConfig(null);
    }

    public String getName() {
        return eventName;
    }

    protected void setCurrentFlowConfig(FlowConfig currentFlowConfig) {
        getObrorioThread().check();
        this.currentFlowConfig = currentFlowConfig;
        // Every set restarts the TTL clock, including sets to null and NOT_AVAILABLE.
        this.currentFlowLastUpdatedTs = new Date();

        // touchpointInfo is guarded by the Event lock because getTouchpointInfo reads it without
        // the ObrorioThread check.
        synchronized (this) {
            if (currentFlowConfig != null && currentFlowConfig != NOT_AVAILABLE) {
                TouchpointInfo donatorTouchpointInfo = currentFlowConfig.getTouchpointInfo();
                // A copy is kept when the flow config carries touchpoint info; otherwise the field
                // is null.
                touchpointInfo = donatorTouchpointInfo == null ? null : new TouchpointInfo(currentFlowConfig.getTouchpointInfo());
            } else {
                touchpointInfo = null;
            }
        }
    }

    /**
     * Recalculates the current flow with the brain
     */
    private void updateCurrentFlow() {
        getObrorioThread().check();
        logger.d("updating current flow");
        if (config == null) {
            logger.d("no config provided, no flow factory, skip");
            // Leaving null here makes the next isAvailable try again.
            setCurrentFlowConfig(null);
            return;
        }

        if (brain.isReady()) {
            JSONObject result = brain.calculateCurrentFlow(eventName, jsonStringInfo);
            logger.d("the brain returned the result");
            // A result that carries an error key is treated the same as no result.
            if (result != null && result.has("error")) {
                logger.d("error: " + result.optString("error"));

                result = null;
            }
            if (result == null) {
                logger.d("some error, no current flow, not available");

                // Caching the sentinel instead of null stops each isAvailable from calling the
                // brain again until its 10 s TTL has passed.
                setCurrentFlowConfig(NOT_AVAILABLE);
            } else {
                setCurrentFlowConfig(config.getFlowFactory().createFlowConfig(new DummyJson(result)));
                logger.d("current flow is updated");
            }
        } else {
            logger.d("brain is not ready yet, calculate later");
            // Null, unlike NOT_AVAILABLE, makes the very next isAvailable try again.
            setCurrentFlowConfig(null);
        }
    }

    public boolean isAvailable() {
        getObrorioThread().check();
        // check expiring and update current flow if needed
        if (currentFlowConfig == null) {
            logger.d("isAvailable - recalculate");
            updateCurrentFlow();
        } else {
            int ttl = currentFlowConfig.getTtl();
            // ttl is in seconds. Example: a flow set at time T with ttl 60 is recalculated on the
            // first call after T + 60000 ms.
            if (new Date().getTime() > ttl * 1000 + this.currentFlowLastUpdatedTs.getTime()) {
                logger.d("isAvailable - expired, recalculate");
                updateCurrentFlow();
            }
        }

        // All three checks must hold; the runner state can make the event unavailable even when
        // the flow config is valid.
        boolean flowRunnerCheck = flowRunner.getState() == FlowRunner.State.Available;
        boolean currentFlowCheck = currentFlowConfig != null;
        boolean flowAvailableCheck = currentFlowConfig != NOT_AVAILABLE;
        boolean result = flowRunnerCheck && currentFlowCheck && flowAvailableCheck;

        logger.d("isAvailable " + (result ? "YES" : "NO"));
        if (!result) {
            logger.v("flowRunnerCheck", flowRunnerCheck);
            logger.v("currentFlowCheck", currentFlowCheck);
            logger.v("flowAvailableCheck", flowAvailableCheck);
        }
        return result;
    }

    /**
     * Bound to the main looper and used only for the fire timeout.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shared by fire and its completion callback on the ObrorioThread. It becomes true once a
     * reward flow is queued, so the After callback does not add a second one.
     */
    private boolean rewardFlowScheduled = false;

    /**
     * Races a 750 ms timeout on the main thread against the availability check on the
     * ObrorioThread. firingState, changed only under the Event lock, decides which side wins, so
     * onUnavailable is sent at most once.
     */
    public void fire() {
        logger.d("fire!");
        final int IS_CANCELED = 1;
        final int IS_CALCULATING = 2;
        final int IS_FIRING = 3;
        final AtomicInteger firingState = new AtomicInteger(IS_CALCULATING);
        // Timeout side: if the check has not decided within 750 ms, the event is reported
        // unavailable, and a check that finishes later returns without doing anything.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (Event.this) {
                    if (firingState.get() == IS_CALCULATING) {
                        firingState.set(IS_CANCELED);
                        eventListener.onUnavailable(getFullName());
                    }
                }
            }


        }, 750);

        getObrorioThread().post(new Runnable() {

            @Override
            public void run() {
                if (!isAvailable()) {
                    logger.d("not available");
                    synchronized (Event.this) {
                        // prevent onUnavailable from firing twice
                        if (firingState.get() == IS_CANCELED) {
                            return;
                        }
                        firingState.set(IS_CANCELED);
                    }
                    // Called outside the lock; IS_CANCELED was set first, which keeps the timeout
                    // from reporting a second time.
                    eventListener.onUnavailable(getFullName());
                } else {
                    synchronized (Event.this) {
                        // prevent onUnavailable from firing
                        if (firingState.get() == IS_CANCELED) {
                            return;
                        }
                        // IS_FIRING stops the timeout from reporting unavailable while the flow is
                        // being opened.
                        firingState.set(IS_FIRING);
                    }
                    // A refusal ends here without onClosed and without counting a fire.
                    if (!eventListener.shouldOpen(getFullName())) {
                        logger.d("cancelled");
                        return;
                    }

                    rewardFlowScheduled = false;
                    Flow currentFlow = createCurrentFlow();
                    Flow[] flows = generateFlowsSequence(currentFlow);
                    // Two flows mean Before or After found the reward available; a single flow
                    // that is not currentFlow means Replace used the reward flow.
                    rewardFlowScheduled = (flows.length == 2);
                    if (flows.length == 1 && currentFlow != flows[0]) {
                        //reward flow is present, and has replaced current flow!
                        rewardFlowScheduled = true;
                    }
                    // In After mode the callback adds the reward flow if none was scheduled and
                    // the reward event is available at that moment. In any other case the listener
                    // gets onClosed.
                    flowRunner.fire(eventName, flows, new Runnable() {

                        @Override
                        public void run() {
                            getObrorioThread().check();
                            //current flow has been already finished, so reward flow can be scheduled on this point
                            if ((config.getRewardMode() == EventConfig.RewardMode.After) && !rewardFlowScheduled &&
                                    rewardEvent != null && rewardEvent.isAvailable()) {
                                flowRunner.addFlow(rewardEvent.createCurrentFlow());
                                rewardFlowScheduled = true;
                            } else {
                                eventListener.onClosed(eventName);
                            }
                        }
                    });
                    // Counted as soon as the flows are handed to the runner, not when they finish.
                    config.incrementFireCounter();
                }
            }
        });
    }

    /**
     * Returns null when there is no config or cached flow config. Its shown callers reach it only
     * after isAvailable, which excludes NOT_AVAILABLE.
     */
    protected Flow createCurrentFlow() {
        getObrorioThread().check();
        logger.d("createCurrentFlow");

        if (config == null) {
            logger.d("no config");
            return null;
        }

        if (currentFlowConfig == null) {
            logger.d("no current flow");
            return null;
        }

        return config.getFlowFactory().createFlow(currentFlowConfig);
    }

    /**
     * Builds the ordered flow list for the runner. Example: Before with an available reward gives
     * [reward, flow], After gives [flow, reward] and Replace gives [reward]. An unavailable
     * reward, NoRewards or Unknown gives [flow].
     */
    private Flow[] generateFlowsSequence(Flow flow) {
        getObrorioThread().check();
        //if this event has a reward event, then flow sequence depends on reward mode
        //else unexpected behavior
        if (rewardEvent != null) {
            logger.v("rewardMode", config.getRewardMode());
            switch (config.getRewardMode()) {
                case Unknown:
                case NoRewards:
                    return new Flow[]{flow};
                case Before:
                    if (rewardEvent.isAvailable()) {
                        return new Flow[]{rewardEvent.createCurrentFlow(), flow};
                    } else {
                        return new Flow[]{flow};
                    }
                case After:
                    if (rewardEvent.isAvailable()) {
                        return new Flow[]{flow, rewardEvent.createCurrentFlow()};
                    } else {
                        return new Flow[]{flow};
                    }
                case Replace:
                    if (rewardEvent.isAvailable()) {
                        return new Flow[]{rewardEvent.createCurrentFlow()};
                    } else {
                        return new Flow[]{flow};
                    }
                default:
                    logger.e("unknown reward mode " + config.getRewardMode());
                    return new Flow[]{flow};
            }
        } else {
            // A RewardEvent without a reward event is expected and is not logged as an error.
            if (this instanceof RewardEvent) {
                return new Flow[]{flow};
            }
            logger.e("unexpected behavior: no reward event");
            return new Flow[]{flow};
        }
    }

    public synchronized TouchpointInfo getTouchpointInfo() {
        return touchpointInfo;
    }

    /**
     * The config is read on the ObrorioThread, but the request runs on a new thread. The response
     * code is only logged, and failures are logged and swallowed.
     */
    public void fireImpression() {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                // currentFlowConfig is read here on the ObrorioThread, the thread that
                // setCurrentFlowConfig requires for writes.
                if (currentFlowConfig != null) {
                    UrlConfig ic = currentFlowConfig.getImpressionUrlConfig();

                    if (ic == null) {
                        return;
                    }

                    String impressionUrlStr = urlManager.buildUrl(ic);

                    // An empty string from buildUrl means no impression URL could be built, so no
                    // request is sent.
                    if (impressionUrlStr.isEmpty()) {
                        logger.d("Impression firing failed: no impression url found");
                        return;
                    }

                    final String finalUrl = impressionUrlStr;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A new client per impression, so headers, timeout and abort state
                                // are not shared with other requests.
                                HttpClient cli = new HttpClientBase();
                                cli.get(finalUrl);
                                int responseCode = cli.getResponseCode();
                                // Example: 204 or 302 logs success, while 404 only skips that log
                                // and throws nothing.
                                if (responseCode >= 200 && responseCode < 400) {
                                    logger.d("Successfully fired impression to " + finalUrl);
                                }
                            } catch (Exception e) {
                                logger.d("Impression firing failed (url: " + finalUrl + ")");
                                logger.e(e);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    public String getFullName() {
        return fullName;
    }
}
