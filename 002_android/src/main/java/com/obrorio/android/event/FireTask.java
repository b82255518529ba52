/*
 * Carries out one fire of an Event on the TaskQueue. It bumps the fire counter, checks
 * availability and the callback's readiness, builds the current flow, and asks
 * generateFlowSequence to add reward flows around it. It then passes the sequence to the
 * scheduler, whose completion runnable may add an After-mode reward flow before calling onClosed.
 * Finally it posts a recalculation of the event's flow.
 */
package com.obrorio.android.event;

import com.obrorio.android.TPEventStatus;
import com.obrorio.android.event.EventConfig.RewardMode;
import com.obrorio.android.flow.BaseFlow;
import com.obrorio.android.flow.FlowScheduler.FlowState;

final class FireTask implements Runnable {
  /**
   * owner supplies the state; target is the event reported to callbacks, and Event.fire passes
   * itself as both.
   */
  final Event owner;
  final Event target;

  FireTask(Event owner, Event target) {
    this.owner = owner;
    this.target = target;
  }

  @Override
  public void run() {
    if (owner.config != null) {
      EventConfig config = owner.config;
      int fireCounter = config.storage.getInteger("fire_counter", 0);
      config.storage.putInteger("fire_counter", fireCounter + 1);

      if (owner.config.isPreRender()) {
        owner.pendingRefresh = true;
      }
    }

    // With a listener, availability is not rechecked here; the status test below is used instead.
    boolean isAvailable = (owner.statusListener == null) ? owner.isAvailable("fire") : true;

    BaseFlow fr = null;
    synchronized (owner) {
      // Gives up if isAvailable is false, or if the status is not HAS_OFFERS while the scheduler
      // is Available.
      if (!isAvailable || owner.status != TPEventStatus.HAS_OFFERS
          && owner.flowRunner.getState() == FlowState.Available) {
        owner.logger.debug("Unavailable");
        owner.callback.onUnavailable(target);
        return;
      }

      fr = owner.createCurrentFlow();
      if (fr == null) {
        owner.logger.debug("Unavailable - missing config");
        owner.callback.onUnavailable(target);
        return;
      }

      // When the callback declines, the method returns without calling onUnavailable.
      if (!owner.callback.isReadyToOpen(target)) {
        owner.logger.debug("should not open");
        return;
      }

      owner.rewardPending = false;
    }

    BaseFlow[] flows = owner.generateFlowSequence(fr); // surround the originalFlow with the reward flows if
    // needed

    owner.rewardPending = (flows.length == 2);
    if (flows.length == 1 && fr != flows[0]) {
      owner.rewardPending = true;
    }

    owner.flowRunner.fire(target, flows, new Runnable() {
      @Override
      public void run() {
        Event.getExecutor().checkThread();
        // In After mode with no reward queued yet, the reward flow is added and onClosed is put
        // off; rewardPending stops the flow from being added again at the next completion.
        if (owner.config.getRewardMode() == RewardMode.After
            && !owner.rewardPending) {
          if (owner.rewardEvent.isAvailable("reward event in fire")) {
            owner.flowRunner.addFlow(owner.rewardEvent.createCurrentFlow());
            owner.rewardPending = true;

            return;
          }
        }

        owner.callback.onClosed(target);
      }
    });

    // The event's flow is recalculated after the delay, however the fire turned out.
    int autoUpdateStatusDelay = owner.config.getAutoUpdateStatusDelay();
    Event.getExecutor().postDelayed(new Runnable() {
      @Override
      public void run() {
        owner.updateCurrentFlow("recalculate after fire");
      }
    }, autoUpdateStatusDelay);
  }
}
