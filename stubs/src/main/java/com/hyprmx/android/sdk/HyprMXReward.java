/*
 * Stand-in for the HyprMX SDK's reward description (an ad service that cannot be had here).
 */
package com.hyprmx.android.sdk;

public class HyprMXReward {
    public final long id;
    public final float value;
    public final Integer max;
    public final String title;
    public final long quantity;

    public HyprMXReward(long id, float value, Integer max, String title, long quantity) {
        this.id = id;
        this.value = value;
        this.max = max;
        this.title = title;
        this.quantity = quantity;
    }
}
