/*
 * Provides a RewardsFlow that can be embedded in another event's configuration. It starts with a
 * fresh UrlBuilder and a scheduler stub, and logs under an SREvent tag built from the given
 * prefix. The stub accepts no flows: fire, addFlow and insertSelectorFlow only log an error.
 * getState always reports Available, and addCallback discards its callback.
 */
package com.obrorio.android.reward;

import com.obrorio.android.event.Event;
import com.obrorio.android.event.EventConfig;
import com.obrorio.android.flow.BaseFlow;
import com.obrorio.android.flow.FlowScheduler;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.storage.UrlBuilder;
import com.obrorio.android.webbridge.JsEventHandler;

import org.json.JSONObject;

/**
 * Used internally to form a subordinate event in a flow. It runs with a dummy flow runner, so it
 * never runs flows of its own.
 */
public final class SubordinateRewardEvent extends RewardsFlow {
  private UrlBuilder urlBuilder = new UrlBuilder();

  protected SubordinateRewardEvent(String prefix, JSONObject aTemplateParams, JsEventHandler jsEventHandler, EventConfig config, Event.EventCallback callback) {
    super(callback);
    logger.setTag("SREvent[" + prefix + ".reward]");
    // The event is started with its own UrlBuilder, unlike the main event, which shares the
    // manager's configStore.
    super.start(aTemplateParams, jsEventHandler, urlBuilder, new DummyFlowRunner(), config, null);
  }

  static final class DummyFlowRunner implements FlowScheduler {
    private Logger log = Logger.getRoot().forObject(this);

    /**
     * Being private, the constructor can only be called from within SubordinateRewardEvent.
     */
    private DummyFlowRunner() {
    }

    @Override
    public void fire(Event rewardsEvent, BaseFlow[] initialFlow, Runnable aAfterMerged) {
      log.error("Should never happen " + rewardsEvent.getEventName());
    }

    @Override
    public final void addFlow(BaseFlow added) {
      log.error("Should never happen");
    }

    @Override
    public void insertSelectorFlow(BaseFlow aSelector) {
      log.error("Should never happen");
    }

    @Override
    public final FlowState getState() {
      return FlowState.Available;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public final String getCurrentName() {
      return "dummy flow runner";
    }
  }

}
