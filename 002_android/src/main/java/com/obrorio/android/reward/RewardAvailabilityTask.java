/*
 * Handles a rewards-available message on the task queue. It takes the completion map from the
 * message and passes it to the manager reached through listener.listener, calling
 * handleRewardAnnouncement. While that manager has no store yet, it instead queues a runnable in
 * pendingTasks that makes the same call once updateConfig runs the pending tasks.
 */
package com.obrorio.android.reward;

import java.util.HashMap;

/**
 * Scheduled on the task queue to handle a 'rewards_available' message.
 */
final class RewardAvailabilityTask implements Runnable {

    final RewardsAvailable.RewardsListener listener;
    private RewardsAvailable availability;

    RewardAvailabilityTask(RewardsAvailable.RewardsListener listener, RewardsAvailable availability) {
        this.listener = listener;
        this.availability = availability;
    }

    public final void run() {
        HashMap completions = availability.getCompletions();
        listener.listener.log.debug("reward is available");
        listener.listener.log.logValue("msg", availability );
        // A null config means updateConfig has not supplied a store yet. handleRewardAnnouncement
        // reads that store directly, so the work must wait.
        if (listener.listener.config == null) {
            listener.listener.log.verbose("deferred");
            listener.listener.pendingTasks.add(new Runnable() {
                private HashMap announcements;
                private RewardAvailabilityTask task;

                {
                    this.task = RewardAvailabilityTask.this;
                    this.announcements = completions;
                }

                @Override
                public final void run() {
                    task.listener.listener.handleRewardAnnouncement(announcements);
                }
            });
        } else {
            listener.listener.handleRewardAnnouncement(completions);
        }
    }
}
