package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        AdColony.reset();
        standIn = new StandIn();
        activity = SdkTestSupport.newActivity();
        standIn.storeConfig(activity);
        Obrorio.initApp(activity, "key");
        Obrorio.initAdColony(activity);
        Obrorio.setAdColonyUserCustomId("user-7");
        Obrorio.setRewardsListener(new Obrorio.RewardsListener() {
            public void onRewardAvailable() {
            }

            public void onReward(String rewardName, int amount) {
                heard.add("reward " + rewardName + " " + amount);
            }
        });
        Obrorio.setEventListener(new Obrorio.EventListener() {
            public boolean shouldOpen(ObrorioEvent event) {
                return true;
            }

            public void openFlow(ObrorioEvent event, String errorMessage) {
            }

            public void onClosed(ObrorioEvent event) {
                heard.add("closed:" + event.getName());
            }

            public void onUnavailable(ObrorioEvent event) {
                heard.add("unavailable:" + event.getName());
            }
        });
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
        AdColonyV4VCAd.giveRewardOnNextShow("coins", 3);
        adBreak.fire();
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains("reward coins 3") && heard.contains("closed:ad_break");
            }
        }, 15000));
    }
}
