/*
 * Stand-in for the HyprMX SDK (an ad service that cannot be had here): only the members that the
 * SDK's hyprmx package calls. One instance per distributor, property and user id.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {
    /** Extras of the result that the offer screen hands back. */
    public static final String EXTRA_REWARD_ID = "hyprmx_reward_id";
    public static final String EXTRA_REWARD_QUANTITY = "hyprmx_reward_quantity";

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }

    private static HyprMXHelper instance;
    private final String distributorId;
    private final String propertyId;
    private final String userId;

    private HyprMXHelper(String distributorId, String propertyId, String userId) {
        this.distributorId = distributorId;
        this.propertyId = propertyId;
        this.userId = userId;
    }

    public static synchronized HyprMXHelper getInstance(Context context, String distributorId,
            String propertyId, String userId) {
        if (instance == null) {
            instance = new HyprMXHelper(distributorId, propertyId, userId);
        }
        return instance;
    }

    public static synchronized HyprMXHelper getInstance() {
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public String getUserId() {
        return userId;
    }

    public String getDistributorId() {
        return distributorId;
    }

    public static void handleOnCreate(Activity activity, Bundle savedState) {
    }

    public static void handleOnBackPressed() {
    }

    /**
     * The offer screen answers RESULT_OK with the reward's id and quantity when the offer was
     * completed; any other result is a cancelled offer.
     */
    public static void processActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data, HyprMXListener listener) {
        if (requestCode != HyprMXPresentation.REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            listener.onOfferCompleted(new Offer(data.getStringExtra(EXTRA_REWARD_ID),
                    data.getIntExtra(EXTRA_REWARD_QUANTITY, 0)));
        } else {
            listener.onOfferCancelled(null);
        }
    }
}
