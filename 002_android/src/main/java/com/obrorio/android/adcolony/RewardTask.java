/*
 * Delivers one reward to the manager's reward listener on the task queue thread. It checks the
 * config of the ad most recently set up by fire, and its is_notify_rewards_delegate setting, true
 * when absent, decides whether the listener is called.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.core.AppUtils;

final class RewardTask implements Runnable {

    private RewardForwarder dispatcher;
    private String name;
    private int amount;

    RewardTask(RewardForwarder dispatcher, String name, int amount) {
        this.dispatcher = dispatcher;
        this.name = name;
        this.amount = amount;
    }

    public final void run() {
        this.dispatcher.configurer.manager.log.debug("onReward name " + this.name + " amount " + this.amount);
        AdColonyZoneConfig config = this.dispatcher.configurer.manager.activeConfig;
        if (AppUtils.getBooleanSetting(config.storage, "is_notify_rewards_delegate", true)) {
            this.dispatcher.configurer.manager.rewardListener.onReward(this.name, this.amount);
        }
    }

}
