/*
 * Tests HyprMX offers under Robolectric against the StandInServer. setUp resets the HyprMX
 * singleton, starts the app and waits until the SDK has built a HyprMX instance from the served
 * config. showOffer fires offer_break and brings up the HyprMxActivity it starts, and answer plays
 * back the result of the activity that this screen starts for result. The last test flips whether
 * HyprMX reports offers and pushes a changed config each time, so that the SDK prepares a new
 * presentation.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.obrorio.android.hyprmx.HyprMxActivity;
import com.obrorio.android.hyprmx.HyprMxWrapper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** HyprMX through its stand-in: set-up from the served config, the offer screen and its rewards. */
@RunWith(RobolectricTestRunner.class)
public class HyprMxTest {
    /**
     * Holds the server and temporary files for one test; tearDown closes it after the SDK has shut
     * down.
     */
    private StandIn standIn;
    private Activity activity;
    private AppListeners app;

    @Before
    public void setUp() throws Exception {
        // Clears any HyprMX instance left by an earlier test, so the wait below only passes once
        // this test's start has created a new one.
        HyprMXHelper.resetInstance();
        // Offers are on by default; only the last test turns them off.
        HyprMXPresentation.setOffersAvailable(true);
        standIn = new StandIn();
        activity = standIn.startApp();
        app = AppListeners.register();
        // The instance only appears once the served config has been fetched and applied, which is
        // why this polls for up to 15 s instead of checking once.
        assertTrue("HyprMX is set up", SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HyprMXHelper.getInstance() != null;
            }
        }, 15000));
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    @Test
    public void hyprMxIsSetUpFromTheServedConfigWithTheSidAsUserId() {
        // The distributor id is taken from the served config, and the HyprMX user id is the SDK's
        // sid rather than the app key.
        assertEquals("dist-1", HyprMXHelper.getInstance().getDistributorId());
        assertEquals(Obrorio.getSid(), HyprMXHelper.getInstance().getUserId());
    }

    /** Fires the offer event and shows the offer screen it starts. */
    private ActivityController<HyprMxActivity> showOffer() throws Exception {
        ObrorioEvent offerBreak = Obrorio.createEvent("offer_break");
        // Waiting for availability means the config is loaded; the queue is then drained so that
        // work posted around availability has run before the event fires.
        assertTrue(AvailabilityTest.awaitAvailability(offerBreak, true));
        SdkTestSupport.drainQueue(2000);
        offerBreak.fire();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertNotNull(intent);
        assertEquals(HyprMxActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen has already started its own offer
        // activity for result by the time this returns.
        return Robolectric.buildActivity(HyprMxActivity.class, intent).setup();
    }

    /**
     * Takes the activity the offer screen started for result and hands back resultCode and data as
     * if it had finished. The screen must then be finishing. Running it through pause, stop and
     * destroy lets the SDK see the screen close.
     */
    private void answer(ActivityController<HyprMxActivity> screen, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(screen.get());
        Intent offer = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(offer, resultCode, data);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void aCompletedOfferRewardsAndTheRunnerMovesOn() throws Exception {
        ActivityController<HyprMxActivity> screen = showOffer();
        // A completed offer reports the reward id and quantity as extras; the listeners should
        // then hear "reward gems 4" and the event's close.
        answer(screen, Activity.RESULT_OK, new Intent()
                .putExtra(HyprMXHelper.EXTRA_REWARD_ID, "gems")
                .putExtra(HyprMXHelper.EXTRA_REWARD_QUANTITY, 4));
        assertTrue(app.await("reward gems 4", "closed:offer_break"));
    }

    @Test
    public void aCancelledOfferGivesNoReward() throws Exception {
        // A cancelled result with null data must still close the event but leave no "reward" entry
        // in anything the listeners heard.
        answer(showOffer(), Activity.RESULT_CANCELED, null);
        assertTrue(app.await("closed:offer_break"));
        assertFalse(app.heard.toString(), app.heard.toString().contains("reward"));
    }

    @Test
    public void noOffersKeepsTheOfferScreenShut() throws Exception {
        // Only the currency_max value changes, from 10 to 11, so the served file differs and the
        // update message makes the SDK take it in again. If the file held no "currency_max": 10,
        // the text would stay the same.
        HyprMXPresentation.setOffersAvailable(false);
        // a new presentation is prepared when the served config changes
        standIn.write("app_config.json", standIn.read("app_config.json").replace("\"currency_max\": 10", "\"currency_max\": 11"));
        standIn.server.queueMessage("update_app_config", new org.json.JSONObject(), true);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A presentation that exists but is disabled shows that the new config was handled
                // while HyprMX had no offers.
                return HyprMxWrapper.getPresentation() != null && !HyprMxWrapper.getPresentation().isEnabled();
            }
        }, 15000));
        SdkTestSupport.drainQueue(3000);
        ObrorioEvent offerBreak = Obrorio.createEvent("offer_break");
        // The event stays available even without offers, so the check is that firing it starts no
        // activity at all.
        assertTrue(AvailabilityTest.awaitAvailability(offerBreak, true));
        offerBreak.fire();
        SdkTestSupport.drainQueue(3000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // the shut screen leaves HyprMX free to prepare offers again
        HyprMXPresentation.setOffersAvailable(true);
        // This builds on the previous edit, going from 11 to 12, so the config changes again and a
        // presentation is prepared with offers on.
        standIn.write("app_config.json", standIn.read("app_config.json").replace("\"currency_max\": 11", "\"currency_max\": 12"));
        standIn.server.queueMessage("update_app_config", new org.json.JSONObject(), true);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HyprMxWrapper.getPresentation() != null && HyprMxWrapper.getPresentation().isEnabled();
            }
        }, 15000));
    }
}
