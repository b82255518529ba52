/*
 * Applies one zone availability change on the task queue thread. It adds or removes the zone id in
 * the manager's available set, then updates the flag on the configs mapped to that zone.
 */
package com.obrorio.android.adcolony;

import java.util.Iterator;
import java.util.Set;

final class AvailabilityChangeTask implements Runnable {

    private AvailabilityDispatcher dispatcher;
    private boolean available;
    private String zoneId;

    AvailabilityChangeTask(AvailabilityDispatcher dispatcher, boolean availability, String zoneId) {
        this.dispatcher = dispatcher;
        this.available = availability;
        this.zoneId = zoneId;
    }

    public final void run() {
        this.dispatcher.configurer.manager.log.debug("onAdColonyAdAvailabilityChange " + this.available + " zoneId " + this.zoneId);

        // The set is kept so that setConfig can mark new configs for zones already reported
        // available before their config arrived.
        if (this.available) {
            this.dispatcher.configurer.manager.availableZones.add(this.zoneId);
        } else {
            this.dispatcher.configurer.manager.availableZones.remove(this.zoneId);
        }

        // Every config that shares the zone gets the same flag. A zone with no config has none.
        Set vics = (Set) this.dispatcher.configurer.manager.vicsByZone.get(this.zoneId);

        if (vics != null)
        for (Iterator it = vics.iterator(); it.hasNext();) {
            AdColonyZoneConfig config = (AdColonyZoneConfig) it.next();
            config.setAvailable(this.available);
        }
    }

}
