/*
 * Stand-in for the HyprMX SDK's prepare answer (an ad service that cannot be had here).
 */
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse {
}
