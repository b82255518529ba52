/*
 * Keeps one event's current offer in step with a JavaScript handler (the brain), reports offer
 * status to a listener, and starts flows when the event fires. Most methods must run on the
 * TaskQueue thread. start stores the services and hands the config to setConfig, which invalidates
 * the cached result. updateIfNeeded asks the brain again through updateCurrentFlow when no result
 * is cached or the cached flow's ttl has passed, and updateCurrentFlow then posts another check
 * for itself. Status changes are sent to the listener on the main looper. fire and fireImpressions
 * post FireTask and ImpressionTask, which read this object's package-private fields directly.
 */
package com.obrorio.android.event;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.TouchpointInfo;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.ObrorioEventStatusChangeListener;
import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.flow.BaseFlow;
import com.obrorio.android.flow.ContainerConfig;
import com.obrorio.android.flow.FlowScheduler;
import com.obrorio.android.flow.FlowScheduler.FlowState;
import com.obrorio.android.flow.PreRenderFlow;
import com.obrorio.android.flow.WebFlow;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.reward.RewardFlowManager;
import com.obrorio.android.reward.RewardsFlow;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webbridge.JsEventHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

  /**
   * Event callback
   */
  public interface EventCallback {

    /**
     * Called when event is closed
     */
    public void onClosed(Event event);

    /**
     * Called when error has occurred
     */
    public void onError(Event event, String error);

    /**
     * Check whether event should be opened
     */
    public boolean isReadyToOpen(Event event);

    /**
     * Called when event is not available
     */
    public void onUnavailable(Event event);

  }

  /**
   * Marks "the brain gave no usable result". It is compared by identity in setCurrentFlowConfig,
   * isAvailable and createCurrentFlow, and its storage gets a ttl entry of 10.
   */
  private static final ContainerConfig EMPTY_CONFIG;
  static {
    EMPTY_CONFIG = new ContainerConfig(null);
    EMPTY_CONFIG.storage.putInteger("ttl", 10);
  }
  // Callback
  EventCallback callback;

  // Status listener
  ObrorioEventStatusChangeListener statusListener;

  // Flow configuration
  protected ContainerConfig flowConfig;

  // Configuration JSON passed to the brain
  private String configJson = "{}";

  /**
   * Null means the brain must be asked again; updateIfNeeded recalculates at once on null and
   * otherwise measures the ttl from this time.
   */
  private Date lastUpdated;

  /**
   * Last status passed to notifyStatus; setOnStatusChangeListener replays it to a new listener,
   * and FireTask checks it for HAS_OFFERS.
   */
  TPEventStatus status = null;

  private TouchpointInfo touchpointInfo;

  protected Logger logger;
  private String eventName;
  private String eventId;

  /**
   * Holds the brain result as a string so an unchanged result does not rebuild offers. It is set
   * to null after an error, so the next good result always counts as a change.
   */
  private String lastResult = null; // last brain output
  private int retryCount;
  /**
   * Flow built by createCurrentFlow; a WebFlow here is retired before the next one replaces it.
   */
  private BaseFlow currentFlow;

  // Services
  FlowScheduler flowRunner;
  private JsEventHandler brain;
  UrlBuilder impressionUrls;

  protected EventConfig config;
  /**
   * Weak reference, so the event does not keep its owner alive; once the owner is collected,
   * notifyStatus drops the listener.
   */
  private WeakReference parent;

  /**
   * Delivers listener callbacks on the main thread while the rest of the work runs on the
   * TaskQueue.
   */
  private Handler handler = new Handler(Looper.getMainLooper());

  // Reward
  boolean rewardPending = false;
  /**
   * Subordinate event built by the reward manager in start; it stays null when no manager is
   * given.
   */
  Event rewardEvent;

  public Event(String eventId, EventCallback callback) {
    this.eventName = this.eventId = eventId;
    this.callback = callback;

    // The logger name includes this object's toString so that two events with the same id log
    // apart.
    logger = Logger.getRoot().child("Event[" + eventName + ":" + this + "]");
    logger.debug("created event " + eventName);
  }

  /**
   * Start event with specified config and services
   */
  public final void start(JSONObject config, JsEventHandler brain, UrlBuilder urlBuilder, FlowScheduler runner, EventConfig cfg, RewardFlowManager rewardManager) {
    // Must be called on the TaskQueue thread, as checkThread enforces.
    getExecutor().checkThread();
    logger.logValue("init", eventId);

    // With a null config, configJson stays "{}", and that is what the brain receives.
    if (config != null) {
      // init logger
      logger = Logger.getRoot().child("Event[" + eventId + ":" + this + "]");

      configJson = config.toString();
    }

    this.brain = brain;
    this.impressionUrls = urlBuilder;
    this.flowRunner = runner;

    if (rewardManager != null) {
      rewardEvent = rewardManager.createSubordinateEvent(eventId, config, brain, callback);
    }

    // Runs last because invalidate may post updateIfNeeded, which needs brain and flowRunner to be
    // set already.
    setConfig(cfg);
  }

  protected static TaskQueue getExecutor() {
    return TaskQueue.getInstance();
  }

  public final void setConfig(EventConfig config) {
    getExecutor().checkThread();
    logger.debug("set config");

    if (config == null) {
      logger.debug("nothing to do, keep " + this.config);
      return; // nothing to do
    }
    // An equal config is ignored, so no invalidation and no brain call follow.
    if (config.equals(this.config)) {
      logger.debug("nothing to do(2), keep " + this.config);
      return;
    }
    this.config = config.copy();
    invalidate("setConfig");
  }

  public final void invalidate(String reason) {
    logger.debug("invalidate: " + reason);

    // Clearing the timestamp makes the next updateIfNeeded ask the brain again.
    lastUpdated = null;
    // Without a listener nothing is scheduled here, and recalculation waits for isAvailable, fire
    // or setOnStatusChangeListener.
    if (config != null && statusListener != null) {
      int autoUpdateStatusDelay = config.getAutoUpdateStatusDelay();

      getExecutor().postDelayed(new Runnable() {
        @Override
        public void run() {
          updateIfNeeded();
        }
      }, autoUpdateStatusDelay);
    }
  }

  public final String getName() {
    return eventId;
  }

  public final String getConfigJson() {
    return configJson;
  }

  protected final void setCurrentFlowConfig(ContainerConfig flow) {
    getExecutor().checkThread();

    flowConfig = flow;

    logger.debug("setCurrentFlowConfig");

    synchronized (this) {
      // The copy is made under the lock because the synchronized getTouchpointInfo reads it; null
      // and EMPTY_CONFIG leave no touchpoint info.
      this.touchpointInfo = (flow == null || flow == EMPTY_CONFIG || flow.getTouchpointInfo() == null) ? null
          : new TouchpointInfo(flow.getTouchpointInfo());

      if (touchpointInfo != null) {
        logger.debug("updating touchpointInfo " + touchpointInfo.getMap());
      }
    }

    // With pre-rendering, the flow is built at once and preloaded; PreRenderFlow is tested first
    // because it is also cast to WebFlow.
    if (config != null && config.isPreRender()) {
      currentFlow = createCurrentFlow();
      if (currentFlow instanceof PreRenderFlow) {
        ((WebFlow) currentFlow).preLoad(true);
      } else if (currentFlow instanceof WebFlow) {
        ((WebFlow) currentFlow).preLoad(false);
      }
    }

  }

  /**
   * Asks the brain for the current flow, turns the answer into flow configs and status, then
   * schedules the next check.
   */
  final void updateCurrentFlow(String reason) {
    getExecutor().checkThread();
    logger.debug("updateCurrentFlow - " + reason);

    // Without config the flow is cleared and NO_OFFERS is reported, and no follow-up check is
    // posted.
    if (config == null) {
      logger.debug("no config provided, no flow factory, skip");
      setCurrentFlowConfig(null);
      notifyStatus(TPEventStatus.NO_OFFERS);
      return;
    }

    int autoUpdateStatusDelay = config.getAutoUpdateStatusDelay();

    JSONObject res = brain.calculateCurrentFlow(eventId, configJson);
    logger.debug("the brain returned the result");
    logger.logValue("result", res);

    lastUpdated = new Date();

    // A result with an "error" key is treated the same as no result.
    if (res != null && res.has("error")) {
      logger.debug("error: " + res.optString("error"));
      res = null;
    }

    String result = null;
    // Fallback delay of 120000 ms, used when the result is missing or unchanged.
    int ttl = 2 * 60 * 1000; // recalculate again in 2 minutes if nothing

    if (res == null) {
      logger.debug("some error, no current flow, not available");
      setCurrentFlowConfig(EMPTY_CONFIG);
      notifyStatus(TPEventStatus.NO_OFFERS);
    } else {
      result = res.toString();

      // compare result with previous result
      if (!result.equals(lastResult)) {
        clearOffers();
        ContainerConfig currentFlow = null;
        // does the result contain multiple offers ?
        JSONArray offers = res.optJSONArray("native_api_offers");
        // For example, three entries make three configs in offers, with offers[0] as the current
        // flow and offerIndex 0.
        if (offers != null && offers.length() > 0) {
          // multiple offers
          // iterate through the offer set
          for (int i = 0; i < offers.length(); i++) {
            JSONObject offerNow = offers.optJSONObject(i);
            this.offers.add(config.getFlowFactory().createConfig(new ConfigJson(offerNow)));
          }
          // set the first offer to the current
          currentFlow = (ContainerConfig) this.offers.get(0);
        } else {
          currentFlow = config.getFlowFactory().createConfig(new ConfigJson(res));
        }
        // set the container flow config
        setCurrentFlowConfig(currentFlow);

        // The ttl is in seconds: a ttl of 30 with the default delay of 2000 gives a next check
        // after 32000 ms.
        ttl = currentFlow.getTtl() * 1000;
        notifyStatus(TPEventStatus.HAS_OFFERS);
      } else if (pendingRefresh) {
        setCurrentFlowConfig(this.flowConfig);
      }
      pendingRefresh = false;
    }
    lastResult = result;

    // Every call posts its own check and earlier posts are not cancelled; updateIfNeeded
    // recalculates only if the result has expired by then.
    getExecutor().postDelayed(new Runnable() {
      @Override
      public void run() {
        updateIfNeeded();
      }
    }, ttl + autoUpdateStatusDelay);
  }

  /**
   * Offer configs from a multi-offer result; offerIndex selects the one shown, and nextOffer and
   * previousOffer move it.
   */
  private ArrayList offers = new ArrayList<ContainerConfig>();
  private int offerIndex = 0;

  private void clearOffers() {
    offers.clear();
    offerIndex = 0;
  }

  /**
   * Refreshes the result if needed, then requires an available scheduler and a real flow config.
   */
  public final boolean isAvailable(String reason) {
    logger.debug("isAvailable: " + reason);
    getExecutor().checkThread();

    updateIfNeeded();

    boolean flowRunnerCheck = flowRunner != null
        && flowRunner.getState() == FlowState.Available;
    boolean currentFlowCheck = flowConfig != null;
    boolean flowAvailableCheck = flowConfig != EMPTY_CONFIG;

    boolean flag = flowRunnerCheck
        && currentFlowCheck && flowAvailableCheck;

    logger.debug("isAvailable " + (flag ? "YES" : "NO"));
    if (!flag) {
      logger.logValue("flowRunnerCheck", flowRunnerCheck);
      logger.logValue("currentFlowCheck", currentFlowCheck);
      logger.logValue("flowAvailableCheck", flowAvailableCheck);
    }

    return flag;
  }

  protected final void updateIfNeeded() {
    getExecutor().checkThread();

    logger.debug("updateIfNeeded");

    if (lastUpdated == null) {
      updateCurrentFlow("updateIfNeeded - recalculate");
      return;
    }

    // For example, with a ttl of 60 the brain is asked again once more than 60000 ms have passed
    // since lastUpdated.
    if (flowConfig != null) {
      int ttl = flowConfig.getTtl();
      long time = new Date().getTime();
      long expireTime = lastUpdated.getTime() + ttl * 1000;
      if (time > expireTime) {

        updateCurrentFlow("updateIfNeeded - expired, recalculate - "
            + DateUtils.getRelativeTimeSpanString(time * 1000,
            expireTime * 1000, 0) + " ttl " + ttl);
      }
    } else {
      // A null flowConfig after a calculation means no config was set, so nothing happens until
      // invalidate clears lastUpdated.
      logger.debug("updateIfNeeded - already calculated and has no flow");
    }
  }

  private void notifyStatus(final TPEventStatus p_status) {
    logger.debug("callStatusChangedCallback " + p_status.toString());

    // Once the owner is collected, the listener is cleared so no later status can reach it.
    if (getParent() == null) {
      logger.debug("parent is null");
      clearOnStatusChangeListener("parent null in callStatusChangedCallback");
    }

    // Any status other than HAS_OFFERS drops the offer list and resets offerIndex to 0.
    if (p_status != TPEventStatus.HAS_OFFERS) {
      clearOffers();
    }

    // The listener and the parent are checked again when the task runs, because either may change
    // before the main thread gets to it.
    handler.post(new Runnable() {

      @Override
      public void run() {
        if (statusListener == null || getParent() == null) {
          logger.debug("callstatusChangedCallback failed " + statusListener + " " + getParent());
          return;
        }
        logger.debug("(post) callStatusChangedCallback " + p_status.toString());

        statusListener.statusChanged((ObrorioEvent) getParent(), p_status);
      }
    });

    // The status is recorded at once, before the posted callback runs.
    status = p_status;
  }

  public final void fire() {
    logger.debug("Event.fire! - "
        + eventName
        + ((touchpointInfo != null) ? " touchpointInfo " + touchpointInfo.getMap()
        : " no tpinfo"));

    // Posts the work to the TaskQueue; this event acts as both the owner and the target.
    getExecutor().post(new FireTask(this, this));
  }

  /**
   * Builds the flows to run around f from the reward mode. For example, After with an available
   * reward event gives [f, reward flow], and Replace gives [reward flow].
   */
  BaseFlow[] generateFlowSequence(BaseFlow f) {
    getExecutor().checkThread();
    if (rewardEvent != null) {
      logger.logValue("rewardMode", config.getRewardMode());

      switch (config.getRewardMode()) {
        case After:
          if (rewardEvent.isAvailable("reward event generateFlowSequence - after")) {
            return new BaseFlow[] { f, rewardEvent.createCurrentFlow() };
          }
          return new BaseFlow[] { f };
        case Before:
          if (rewardEvent.isAvailable("reward event generateFlowSequence - before")) {
            return new BaseFlow[] { rewardEvent.createCurrentFlow(), f };
          }
          return new BaseFlow[] { f };
        case Replace:
          if (rewardEvent.isAvailable("reward event generateFlowSequence - replace")) {
            return new BaseFlow[] { rewardEvent.createCurrentFlow() };
          }
          return new BaseFlow[] { f };
        case NoRewards:
        case Unknown:
          return new BaseFlow[] { f };
        // An unknown mode is logged and falls through to [f].
        default:
          logger.error("unknown reward mode " + config.getRewardMode());
      }
    } else {
      // A reward event has no subordinate event of its own, so only f is returned.
      if (this instanceof RewardsFlow) {
        return new BaseFlow[] { f };
      }
      logger.error("unexpected behavior: no reward event");
    }

    return new BaseFlow[] { f };
  }

  protected BaseFlow createCurrentFlow() {
    getExecutor().checkThread();
    logger.debug("createCurrentFlow");

    // The old web flow is retired even when no new flow can be built.
    if (currentFlow != null && currentFlow instanceof WebFlow) {
      ((WebFlow) currentFlow).retire();
    }

    if (config == null) {
      logger.debug("no config");
      return null;
    }

    if (flowConfig == null || flowConfig == EMPTY_CONFIG) {
      logger.debug("no current flow");
      return null;
    }

    currentFlow = config.getFlowFactory().createFlow(flowConfig, flowRunner, this);

    return currentFlow;
  }

  /**
   * With several offers it returns a copy of the selected offer's touchpoint info, or null when
   * that offer has none. Otherwise it returns the field set by setCurrentFlowConfig.
   */
  public final synchronized TouchpointInfo getTouchpointInfo() {
    logger.debug("touchpointInfo " + (touchpointInfo != null ? " touchpointInfo " + touchpointInfo.getMap() : "no tpinfo"));

    ContainerConfig container = null;
    if (offers.size() > 0) {
      container = (ContainerConfig) offers.get(offerIndex);
      if (container.getTouchpointInfo() == null) return null;
      return new TouchpointInfo(((ContainerConfig) offers.get(offerIndex)).getTouchpointInfo());
    }

    return touchpointInfo;
  }

  public final void fireImpressions() {
    getExecutor().post(new ImpressionTask(this));
  }


  public final void notifyError(String message) {
    callback.onError(this, message);
  }

  public final String getEventName() {
    return eventName;
  }

  public final void setParent(Object parent) {
    this.parent = new WeakReference(parent);
  }

  public final Object getParent() {
    if (parent == null) return null;

    return parent.get();
  }

  /**
   * Moves to the next offer and wraps around; with three offers, index 2 becomes 0. The index
   * changes at once, while the flow config is swapped later on the TaskQueue.
   */
  public final int nextOffer() {
    if (offers.size() == 0) return 0;

    offerIndex = offerIndex == offers.size() - 1 ? 0 : offerIndex + 1;
    final ContainerConfig offer = (ContainerConfig) offers.get(offerIndex);
    getExecutor().post(new Runnable() {
      @Override
      public void run() {
        setCurrentFlowConfig(offer);
      }
    });

    return offerIndex;
  }

  public final int previousOffer() {
    if (offers.size() == 0) return 0;

    // Index 0 wraps to the last offer.
    offerIndex = offerIndex == 0 ? offers.size() - 1 : offerIndex - 1;
    final ContainerConfig offer = (ContainerConfig) offers.get(offerIndex);
    getExecutor().post(new Runnable() {
      @Override
      public void run() {
        setCurrentFlowConfig(offer);
      }
    });

    return offerIndex;
  }

  public final int getOfferIndex() {
    return offerIndex;
  }

  /**
   * A single-flow result counts as one offer, and so does EMPTY_CONFIG, because only a null
   * flowConfig gives 0.
   */
  public final int getOfferCount() {
    if (flowConfig == null) return 0;

    return Math.max(offers.size(), 1);
  }

  public final void setOnStatusChangeListener(ObrorioEventStatusChangeListener listener) {
    logger.logValue("setOnStatusChangeListener", listener);
    statusListener = listener;

    // A known status is sent again to the new listener; otherwise a calculation is posted, and
    // that sends the status.
    if (status != null) {
      notifyStatus(status);
    } else {
      getExecutor().post(new Runnable() {
        @Override
        public void run() {
          updateIfNeeded();
        }
      });
    }
  }

  public final void clearOnStatusChangeListener(String reason) {
    logger.verbose("clearOnStatusChangeListener " + reason);
    statusListener = null;
  }

  /**
   * Set by FireTask for pre-rendered events so that the next unchanged brain result still rebuilds
   * the flow; updateCurrentFlow clears it.
   */
  boolean pendingRefresh = false;

}
