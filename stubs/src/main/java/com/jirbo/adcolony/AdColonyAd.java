/*
 * Stand-in for the AdColony SDK (an ad service that cannot be had here): only the classes and
 * members that the SDK's AdColonyReflector looks up.
 */
package com.jirbo.adcolony;

/** An ad of one zone. */
public class AdColonyAd {
    final String zoneId;

    AdColonyAd(String zoneId) {
        this.zoneId = zoneId;
    }
}
