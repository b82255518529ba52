/*
 * Stand-in for the HyprMX SDK's prepare answer (an ad service that cannot be had here).
 */
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse {
    private final int offerCount;

    public OffersAvailableResponse(int offerCount) {
        this.offerCount = offerCount;
    }

    public int getOfferCount() {
        return offerCount;
    }
}
