/*
 * Tests rewards end to end against the StandInServer: a pushed rewards_available message, opening
 * the rewards flow, and rewards that an offer page reports through its script bridge. setUp waits
 * until level_up is available, which proves the served config is loaded. The last test checks that
 * a reward is issued once, acknowledged to the server, and that a repeated report is ignored.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import standin.webview.ShadowScriptWebView;

/** Rewards: availability from a server message, showRewards, rewards from the offer page. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    private StandIn standIn;
    private Activity activity;
    private AppListeners app;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        activity = standIn.startApp();
        app = AppListeners.register();
        // level_up only becomes available once the config has been fetched, so every test starts
        // with the SDK ready.
        assertTrue(AvailabilityTest.awaitAvailability(Obrorio.createEvent("level_up"), true));
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    /**
     * Pushes a rewards_available message whose completion_ids map the given id to "e"; for 101 the
     * body is {"completion_ids": {"101": "e"}}. It then polls for up to 20 s until the SDK reports
     * rewards.
     */
    private void announce(long completionId) throws Exception {
        standIn.server.queueMessage("rewards_available",
                new JSONObject("{\"completion_ids\": {\"" + completionId + "\": \"e\"}}"), true);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Obrorio.hasRewards();
            }
        }, 20000));
    }

    @Test
    public void aRewardsAvailableMessageMakesRewardsAvailable() throws Exception {
        assertFalse(Obrorio.hasRewards());
        announce(101);
        assertTrue(app.await("rewards available"));
        // Exactly one reward-availability callback is recorded, and its entry is true.
        assertEquals("[true]", app.rewardCallsOnMain.toString());
    }

    @Test
    public void showRewardsOpensTheRewardsFlow() throws Exception {
        announce(102);
        Obrorio.showRewards();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertNotNull(intent);
        // The rewards flow is recognised only by the url extra of the started activity pointing at
        // rewards.html.
        assertTrue(intent.getStringExtra("url").contains("/rewards.html"));
    }

    @Test
    public void aRewardFromTheOfferPageIsIssuedOnceAndAcked() throws Exception {
        Obrorio.createEvent("level_up").fire();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        WebContainerActivity wall = Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();
        ViewGroup content = wall.findViewById(android.R.id.content);
        // The offer page is the second child (index 1) of the layout that fills the content view;
        // the cast fails if the layout changes.
        WebView offer = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ShadowScriptWebView page = Shadow.extract(offer);
        // The amount and completion id are sent as strings, '5' and '103', and the listener still
        // reports "reward coins 5".
        String reward = "Android.reward(JSON.stringify({rewards: [{reward_id: 'coins', amount: '5', completion_ids: '103'}]}))";
        page.run(reward);
        assertTrue(app.await("reward coins 5"));
        // The acknowledgement is a request whose path begins with /ack/rewards?sid=.
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/ack/rewards?sid=", 10000));
        page.run(reward);
        SdkTestSupport.drainQueue(2000);
        // The same report is run a second time, but the reward may be heard only once, so a
        // completion id that was already handled is not issued again.
        assertEquals(1, Collections.frequency(app.heard, "reward coins 5"));
        // No reward callback may have been recorded with false.
        assertFalse(app.rewardCallsOnMain.contains(false));
    }
}
