/*
 * Stand-in for the AdColony SDK (an ad service that cannot be had here): only the classes and
 * members that the SDK's AdColonyReflector looks up.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
