/*
 * Builds a reward event tied to another named event, driven by the manager's shared config instead
 * of a real flow runner. The manager registers the event and pushes config updates to it. The stub
 * runner reports Available and only logs an error if flows are fired through it or added to it.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.brain.Brain;
import com.obrorio.android.events.Event;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.Flow;
import com.obrorio.android.flows.FlowRunner;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.UrlManager;

import java.util.Map;

/**
 * Creates reward event which will be using in-build reward flow.
 */
public class SubordinateRewardEvent extends RewardEvent {

    /**
     * Each instance gets its own UrlManager, separate from the one that RewardsManager updates
     * with the config.
     */
    UrlManager urlManager = new UrlManager();

    protected SubordinateRewardEvent(String originalEventName, Map<String, Object> eventParameters,
                                     Brain brain, EventConfig rewardsEventConfig, Event.EventListener eventListener) {
        super(eventListener);

        logger.setTag("SREvent[" + originalEventName + ".reward]");

        // Passes the stub runner in place of a real one, together with the manager's current
        // config.
        super.init(eventParameters, brain, urlManager, new FakeFlowRunner(), rewardsEventConfig, null);
    }


    private static class FakeFlowRunner implements FlowRunner {
        Logger logger = Logger.getRootLogger().createChildLogger(this);

        public void subscribeOnStateChanged(FlowRunner.StateChangedListener stateChangedListener) {}

        /**
         * Always reports the Available state.
         */
        public FlowRunner.State getState() {
            return FlowRunner.State.Available;
        }

        public String getEventName() { return "dummy flow runner"; }

        public void fire(String originalEventName, Flow[] flows, Runnable onBeforeTriggerRunnable) {
            logger.e("Should never happen " + originalEventName);
        }

        public void addFlow(Flow flow) {
            logger.e("Should never happen");
        }
    }
}
