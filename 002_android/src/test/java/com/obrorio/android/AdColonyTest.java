/*
 * Tests that start the app through StandIn, register AppListeners and initialize AdColony through
 * Obrorio with a custom id. setUp then waits until AdColony reports the served zone, so every test
 * starts from a configured AdColony. Each test checks one path: the served app id and custom id,
 * resume and pause forwarding, and a fired ad_break event that pays its reward and closes.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdColony through its stand-in: configuration, lifecycle, ads and rewards. */
@RunWith(RobolectricTestRunner.class)
public class AdColonyTest {
    private StandIn standIn;
    private Activity activity;
    private AppListeners app;

    @Before
    public void setUp() throws Exception {
        // Clears AdColony's static state so zones, ids and a pending reward from an earlier test
        // do not carry over.
        AdColony.reset();
        standIn = new StandIn();
        activity = standIn.startApp();
        app = AppListeners.register();
        Obrorio.initAdColony(activity);
        Obrorio.setAdColonyUserCustomId("user-7");
        // Polls for up to 15000 ms; the message names what failed if the zone never appears.
        assertTrue("AdColony is configured with the served zone", SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AdColony.getZones().contains("zone-1");
            }
        }, 15000));
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    @Test
    public void initAdColonyConfiguresTheServedAppWithTheCustomId() {
        assertEquals("ac-app", AdColony.getAppId());
        assertEquals("user-7", AdColony.getCustomID());
    }

    @Test
    public void resumeAndPauseReachAdColony() {
        Obrorio.onResume(activity);
        assertSame(activity, AdColony.getResumedActivity());
        Obrorio.onPause();
        assertTrue(AdColony.isPaused());
    }

    @Test
    public void anAdColonyFlowShowsTheAdRewardsAndMovesOn() throws Exception {
        ObrorioEvent adBreak = Obrorio.createEvent("ad_break");
        assertTrue(AvailabilityTest.awaitAvailability(adBreak, true));
        // Arms a reward of coins 3 for the next show; AppListeners records it as "reward coins 3".
        AdColonyV4VCAd.giveRewardOnNextShow("coins", 3);
        adBreak.fire();
        assertTrue(app.await("reward coins 3", "closed:ad_break"));
    }

    @Test
    public void aRewardBeforeTheAppSetsARewardsListenerStillClosesTheAd() throws Exception {
        // Restarts from scratch and sets only the event listener, so the reward arrives with no
        // rewards listener set and the test expects the close alone.
        SdkTestSupport.shutdown();
        AdColony.reset();
        activity = standIn.startApp();
        Obrorio.setEventListener(app);
        Obrorio.initAdColony(activity);
        ObrorioEvent adBreak = Obrorio.createEvent("ad_break");
        assertTrue(AvailabilityTest.awaitAvailability(adBreak, true));
        AdColonyV4VCAd.giveRewardOnNextShow("coins", 3);
        adBreak.fire();
        assertTrue(app.await("closed:ad_break"));
    }
}
