/*
 * Hosts one HyprMX presentation and turns its outcome into manager callbacks. onCreate shows the
 * presentation that HyprMxWrapper stored statically. onActivityResult hands results to the SDK
 * with this activity as listener, so the four offer outcomes come back to the methods below. Each
 * outcome calls notifyClosed, which posts a ShowRunnable that clears the manager's showing flag
 * and re-runs init, and then finishes the activity. A completed offer first reports its reward id
 * and quantity.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.api.data.Offer;
import com.obrorio.android.adcolony.AdColonyManager;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.DeferredVideoHost;

/**
 * Hosts the presentation that HyprMxWrapper prepared and is the SDK listener for it. Every way an
 * offer can end reaches HyprMxManager through the static callbacks.
 */
public class HyprMxActivity extends Activity implements HyprMXHelper.HyprMXListener {
    private HyprMXPresentation presentation = null;
    private Logger log;

    public HyprMxActivity() {
        this.log = Logger.getRoot().forObject(this);
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        this.log.debug("hyprmx - activity onCreate");
        super.onCreate(savedState);
        // handleOnCreate runs ahead of show, so the SDK sees this activity's creation before the
        // presentation starts.
        HyprMXHelper.handleOnCreate(this, savedState);
        DeferredVideoHost.getInstance().registerClass(this.getClass());
        // This is the static presentation set by HyprMxWrapper.init. It is null if no init has
        // prepared one yet.
        this.presentation = HyprMxWrapper.getPresentation();
        // With no presentation nothing is shown and onCreate does not finish the activity, so it
        // only closes through back press or an SDK callback.
        if (this.presentation != null) {
            this.log.debug("hyprmx - presentation.show");
            if (this.presentation.isEnabled()) {
                this.log.debug("hyprmx - presentation enabled");
            }
            this.presentation.show(this);
        } else {
            this.log.error("hyprmx - presentation null");
        }
        this.log.debug("hyprmx - onCreate done");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        this.log.debug("hyprmx - onActivityResult requestCode: " + String.valueOf(requestCode) + " resultCode: " + String.valueOf(resultCode));
        // Passing this activity as the listener is how onOfferCompleted and the other outcome
        // methods get called.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode, data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        this.log.debug("hyprmx - onBackPressed");
        HyprMXHelper.handleOnBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onOfferCompleted(final Offer offer) {
        final String title = offer.getRewardId();
        final Integer value = offer.getRewardQuantity();
        this.log.debug("hyprmx - onOfferCompleted - title: " + title + " value: " + value);
        // The reward goes out before notifyClosed, so the reward listener runs before the
        // follow-up init is queued.
        HyprMxActivity.notifyReward(title, value);
        HyprMxActivity.notifyClosed();
        this.finish();
    }

    @Override
    public void onOfferCancelled(final Offer offer) {
        this.log.debug("hyprmx - onOfferCancelled");
        HyprMxActivity.notifyClosed();
        this.finish();
    }

    @Override
    public void onNoContentAvailable() {
        this.log.debug("hyprmx - onNoContentAvailable");
        HyprMxActivity.notifyClosed();
        this.finish();
    }

    @Override
    public void onUserOptedOut() {
        this.log.debug("hyprmx - onUserOptedOut");
        HyprMxActivity.notifyClosed();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.log.debug("hyprmx - activity onDestroy");
        DeferredVideoHost.getInstance().setActivity(this);
    }

    /**
     * Both helpers read the manager's static callbacks because the activity holds no manager
     * reference; if initCallbacks has not run yet they do nothing.
     */
    private static void notifyReward(final String title, final int value) {
        final AdColonyManager.RewardListener callback = HyprMxManager.getRewardCallback();
        if (callback != null) {
            callback.onReward(title, value);
        }
    }

    private static void notifyClosed() {
        final HyprMxManager.Callback callback = HyprMxManager.getCallback();
        if (callback != null) {
            callback.dispatchShow();
        }
    }
}
