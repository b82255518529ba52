/*
 * Tests the public API of Obrorio against the StandInServer: the named event factories and their
 * info, user state sent in tracking URLs, logging verbosity, reset, a restart that reuses stored
 * data, and visits tracked through the activity lifecycle. setUp keeps the ActivityController so a
 * test can drive the lifecycle, stores the config, starts the SDK and waits until level_up is
 * available. impressionWith is how state is checked: it keeps firing level_up impressions until
 * one recorded URL holds every expected fragment.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The public API joined from the earlier version, the user's state and sessions, and the SDK's life. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private StandIn standIn;
    /**
     * Kept so the visits test can pause and stop the same activity the SDK was started in.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        standIn.storeConfig(activity);
        Obrorio.initApp(activity, "key");
        assertTrue(AvailabilityTest.awaitAvailability(Obrorio.createEvent("level_up"), true));
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    private static JSONObject infoOf(ObrorioEvent event) throws Exception {
        // The queue is drained first so work posted when the event was created has run before its
        // config JSON is read.
        assertTrue(SdkTestSupport.drainQueue(5000));
        return new JSONObject(event.sdkEvent.getConfigJson());
    }

    /** Fires level_up's impression until its URL holds every one of parts. */
    private boolean impressionWith(final String... parts) throws Exception {
        return SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Every recorded request is scanned, so an impression fired on an earlier pass
                // still counts.
                for (String request : standIn.server.getRequests()) {
                    boolean all = request.startsWith("/track/impression?");
                    for (String part : parts) {
                        // Fragments are matched anywhere in the URL, not as whole parameters;
                        // "gold" only has to appear somewhere in the same impression as
                        // "balance=".
                        all &= request.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
                // When nothing matches, one more impression is fired and false makes waitFor drain
                // and look again, so newly set state gets a fresh URL.
                Obrorio.createEvent("level_up").fireImpression();
                return false;
            }
        }, 15000);
    }

    @Test
    public void theEventFactoriesCreateTheirNamedEventsWithTheirInfo() throws Exception {
        ObrorioEvent levelEnd = Obrorio.game.levelEnd(3, true, false, true, 40, 900, 2);
        assertEquals("level_end", levelEnd.getName());
        // From levelEnd(3, …, 900, 2) the info must show a score of 900 and is_sucessful true, and
        // the state's level becomes 3.
        JSONObject info = infoOf(levelEnd);
        assertEquals(900, info.getInt("score"));
        assertTrue(info.getBoolean("is_sucessful"));
        assertEquals(Integer.valueOf(3), Obrorio.state.getLevel());
        JSONObject restart = infoOf(Obrorio.game.levelStart(4, true));
        assertTrue(restart.getBoolean("is_restarting"));
        // A restart is sent with is_restarting true and has no is_first_time key at all.
        assertFalse("a restart is not sent as a first time", restart.has("is_first_time"));

        ObrorioEvent purchase = Obrorio.commerce.storePurchaseSuccess(2, "sword", 1);
        assertEquals("purchase_success", purchase.getName());
        assertEquals("sword", infoOf(purchase).getString("name"));
        // setPayerProfile on commerce writes the same state that Obrorio.state reads back.
        Obrorio.commerce.setPayerProfile(State.PayerProfile.WHALE);
        assertEquals(State.PayerProfile.WHALE, Obrorio.state.getPayerProfile());

        ObrorioEvent click = Obrorio.event.buttonClicked("play");
        assertEquals("button_clicked", click.getName());
        assertEquals("play", infoOf(click).getString("name"));
    }

    @Test
    public void theStateGoesToTheServerInTheUrlsThatAskForIt() throws Exception {
        Obrorio.state.setLevel(7);
        Obrorio.state.setPayerProfile(State.PayerProfile.PAYER);
        Obrorio.state.setAge(30);
        Obrorio.state.setBalance("gold", 120);
        Obrorio.state.setCustomParam("team", "red");
        assertEquals("red", Obrorio.state.getCustomParam("team"));
        // Each state value must appear as its own URL fragment: level as current_level, the
        // profile in lowercase as payer_profile, age as tp_age, the balance with its currency
        // name, and the custom parameter under its own name.
        assertTrue(standIn.server.getRequests().toString(), impressionWith(
                "current_level=7", "payer_profile=payer", "tp_age=30", "balance=", "gold", "team=red"));
    }

    @Test
    public void verbositySwitchesTheSdkLogging() throws Exception {
        Obrorio.setVerbosity(true);
        // The log is cleared after switching, so only lines from the next createEvent are checked.
        ShadowLog.clear();
        Obrorio.createEvent("e1", java.util.Collections.<String, Object>singletonMap("a", 1));
        assertTrue(hasVerboseLog());
        Obrorio.setVerbosity(false);
        ShadowLog.clear();
        Obrorio.createEvent("e2", java.util.Collections.<String, Object>singletonMap("a", 1));
        assertFalse(hasVerboseLog());
    }

    private static boolean hasVerboseLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // A verbose line carries the event info in the form info[key]=value, here info[a]=1.
            if (item.type == Log.VERBOSE && item.msg.contains("info[a]=1")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resetWithDataRemovesTheStoredConfig() throws Exception {
        final File config = new File(activity.getFilesDir(), "config");
        // The config directory written by storeConfig in setUp exists before the reset.
        assertTrue(config.isDirectory());
        Obrorio.reset(true);
        assertFalse(config.exists());
    }

    @Test
    public void theNextStartKeepsTheStoredConfigAndSid() throws Exception {
        String sid = Obrorio.getSid();
        Obrorio.shutdown();
        // Requests before the restart are counted so that only those sent after it are checked.
        int sent = standIn.server.getRequests().size();
        Obrorio.initApp(activity, "key2");
        assertEquals("key2", Obrorio.getAppKey());
        assertTrue(AvailabilityTest.awaitAvailability(Obrorio.createEvent("level_up"), true));
        // The restart with a different key keeps the sid from the first start.
        assertEquals(sid, Obrorio.getSid());
        java.util.List<String> requests = standIn.server.getRequests();
        for (String request : requests.subList(sent, requests.size())) {
            // No request after the restart may fetch a config file, so both default_config and
            // app_config come from what was stored.
            assertFalse(request, request.contains("_config.json"));
        }
    }

    @Test
    public void visitsAreKeptThroughTheActivityLifecycleAndSent() throws Exception {
        // Pausing and stopping ends a visit; the impression must then carry the visit timestamps,
        // the visit lengths and the user creation time.
        controller.pause().stop();
        assertTrue(impressionWith("visit_timestamps=", "visit_lengths=", "user_creation_timestamp="));
    }
}
