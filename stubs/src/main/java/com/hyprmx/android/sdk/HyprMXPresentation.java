/*
 * Stand-in for the HyprMX SDK's presentation (an ad service that cannot be had here). Whether
 * offers are available is what its caller (a test, the example) set with setOffersAvailable.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyprmx.android.sdk.api.data.OffersAvailableResponse;
import com.hyprmx.android.sdk.utility.OfferHolder;

import java.util.ArrayList;
import java.util.List;

public class HyprMXPresentation {
    public static final int REQUEST_CODE = 0x4879;
    public static final String ACTION_SHOW_OFFER = "com.hyprmx.android.SHOW_OFFER";

    private static volatile boolean offersAvailable = false;
    private List<HyprMXReward> rewards = new ArrayList<HyprMXReward>();
    private boolean enabled = false;

    public static void setOffersAvailable(boolean available) {
        offersAvailable = available;
    }

    public void prepare(OfferHolder.OnOffersAvailableResponseReceivedListener listener) {
        HyprMXHelper helper = HyprMXHelper.getInstance();
        if (helper == null) {
            listener.onError(1);
            return;
        }
        OffersAvailableResponse response = new OffersAvailableResponse();
        enabled = offersAvailable;
        if (offersAvailable) {
            listener.onOffersAvailable(response);
        } else {
            listener.onNoOffersAvailable(response);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setRewards(List<HyprMXReward> rewards) {
        this.rewards = new ArrayList<HyprMXReward>(rewards);
    }

    /** Opens the offer screen for a result that processActivityResult reads. */
    public void show(Context context) {
        Intent intent = new Intent(ACTION_SHOW_OFFER);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
    }
}
