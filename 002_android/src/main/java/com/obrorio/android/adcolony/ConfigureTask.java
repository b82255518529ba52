/*
 * Posted once to the main thread by the manager's init. It stores any custom user id, then
 * configures the SDK with the first config's client options and app id plus all zone ids. Last, it
 * registers the availability and reward listeners.
 */
package com.obrorio.android.adcolony;

final class ConfigureTask implements Runnable {

    private String[] zoneIds;
    final AdColonyManager manager;

    ConfigureTask(AdColonyManager manager, String[] zoneIds) {
        this.manager = manager;
        this.zoneIds = zoneIds;
    }

    public final void run() {
        if (this.manager.userCustomId != null) {
            this.manager.sdk.setCustomId(this.manager.userCustomId);
        }

        this.manager.sdk.configure(this.manager.activity, this.manager.primaryConfig.getClientOptions(),
                this.manager.primaryConfig.getAppId(), zoneIds);

        this.manager.sdk.addAvailabilityListener(new AvailabilityDispatcher(this));

        this.manager.sdk.addV4VCListener(new RewardForwarder(this));
    }
}
