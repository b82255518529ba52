/*
 * Parses a reward message on the task queue into RewardData objects and passes them to the
 * manager's issueRewards. While the manager has no store yet, it queues that call in pendingTasks
 * instead.
 */
package com.obrorio.android.reward;

import com.obrorio.android.configuration.ConfigJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scheduled on the task queue to handle a 'reward' message.
 */
final class RewardParseTask implements Runnable {

    final RewardJsonHandler owner;
    private JSONObject payload;


    RewardParseTask(RewardJsonHandler owner, JSONObject json) {
        this.owner = owner;
        this.payload = json;
    }

    public final void run() {
        RewardData[] rewards;
        owner.flowManager.log.debug("reward is issued");
        owner.flowManager.log.logValue("data", payload);
        try {
            // The whole array is parsed before anything is issued. A missing rewards key or a
            // non-object entry throws JSONException, which is only logged, so none of the
            // message's rewards are issued.
            JSONArray array = payload.getJSONArray("rewards");
            rewards = new RewardData[array.length()];
            for (int i = 0; i < array.length(); ++i) {
                JSONObject jo = array.getJSONObject(i);
                rewards[i] = new RewardData(new ConfigJson(jo));
            }
            // The captured array is issued when updateConfig runs the pending tasks.
            if (owner.flowManager.config == null) {
                owner.flowManager.pendingTasks.add(new Runnable() {

                    private RewardData[] rewardsToIssue;
                    private RewardParseTask task;

                    {
                        this.task = RewardParseTask.this;
                        this.rewardsToIssue = rewards;
                    }

                    public final void run() {
                        task.owner.flowManager.issueRewards(rewardsToIssue);
                    }

                });
            } else {
                owner.flowManager.issueRewards(rewards);
            }
        } catch (JSONException e) {
            owner.flowManager.log.logThrowable(e);
            return;
        }
    }
}
