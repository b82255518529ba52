/*
 * Posts each reward reported by the SDK listener to the task queue as a RewardTask carrying its
 * name and amount.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.core.TaskQueue;

class RewardForwarder {

    final ConfigureTask configurer;

    RewardForwarder(ConfigureTask configurer) {
        this.configurer = configurer;
    }

    public void onReward(String name, int amount) {
        final RewardTask task = new RewardTask(this, name, amount);
        TaskQueue.getInstance().post(task);
    }

}
