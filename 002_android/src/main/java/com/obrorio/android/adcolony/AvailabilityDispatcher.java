/*
 * Passes each SDK availability callback to the task queue as an AvailabilityChangeTask, so the
 * manager's zone maps are changed there rather than on the callback's thread.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.core.TaskQueue;

class AvailabilityDispatcher {

    final ConfigureTask configurer;

    AvailabilityDispatcher(ConfigureTask configurer) {
        this.configurer = configurer;
    }

    public void onAvailabilityChanged(boolean availability, String zoneId) {
        final AvailabilityChangeTask task = new AvailabilityChangeTask(this, availability, zoneId);
        TaskQueue.getInstance().post(task);
    }

}
