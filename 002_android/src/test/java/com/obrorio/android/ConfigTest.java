/*
 * Tests of how the SDK fetches and applies its config. setUp stores config into a fresh activity
 * without starting the SDK, so each test starts it with initApp and watches the server's requests.
 * configOf reads the event's private config by reflection. waitForDelay polls that config until
 * auto_update_status_delay matches, which is how a test sees that a served or rewritten scope has
 * reached the event.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.event.EventConfig;
import com.obrorio.android.logging.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private StandIn standIn;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        activity = SdkTestSupport.newActivity();
        standIn.storeConfig(activity);
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    private static EventConfig configOf(ObrorioEvent event) throws Exception {
        // Reflection on the private field "config" of Event, so renaming that field makes these
        // tests throw.
        Field field = com.obrorio.android.event.Event.class.getDeclaredField("config");
        field.setAccessible(true);
        return (EventConfig) field.get(event.sdkEvent);
    }

    @Test
    public void initAppDownloadsBothScopesAndTheEventGetsItsConfig() throws Exception {
        Obrorio.initApp(activity, "key");
        // Both scopes are requested with the app key as app_id.
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/default_config.json?app_id=key", 10000));
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/app_config.json?app_id=key", 10000));
        final ObrorioEvent event = Obrorio.createEvent("level_up");
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                EventConfig config = configOf(event);
                return config != null && config.getFlowIds().contains("wall");
            }
        }, 10000));
        // Integer.valueOf matches the boxed value that getAutoUpdateStatusDelay returns.
        assertEquals(Integer.valueOf(100), configOf(event).getAutoUpdateStatusDelay());
    }

    /** Starts the SDK and waits until level_up has its served config. */
    private ObrorioEvent startWithEvent() throws Exception {
        Obrorio.initApp(activity, "key");
        final ObrorioEvent event = Obrorio.createEvent("level_up");
        assertTrue(waitForDelay(event, 100));
        return event;
    }

    private static boolean waitForDelay(final ObrorioEvent event, final int delay) throws Exception {
        return SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // config stays null until a scope has been applied, so polling continues rather
                // than failing.
                EventConfig config = configOf(event);
                return config != null && config.getAutoUpdateStatusDelay() == delay;
            }
        }, 15000);
    }

    private String appConfigWithDelay(int delay) throws Exception {
        // A plain text replacement that needs the exact spacing shown; if the text does not match,
        // the file comes back unchanged and waitForDelay times out.
        return standIn.read("app_config.json").replace("\"auto_update_status_delay\": 100",
                "\"auto_update_status_delay\": " + delay);
    }

    @Test
    public void anAppConfigMessageRewritesThatScope() throws Exception {
        // the message store URL keeps ASCII digits under a locale that has its own
        java.util.Locale.setDefault(new java.util.Locale("ar", "EG"));
        ObrorioEvent event = startWithEvent();
        // The message carries the whole app scope, so the new delay of 300 arrives without another
        // download.
        standIn.server.queueMessage("app_config", new JSONObject(appConfigWithDelay(300)), true);
        assertTrue(waitForDelay(event, 300));
        boolean asciiDigits = false;
        for (String request : standIn.server.getRequests()) {
            // Any single request in this shape passes: a hex sid and decimal last_id and ts, so
            // digits from the Arabic locale would not match.
            asciiDigits |= request.matches("/\\?app_id=key&sid=[0-9a-f]+&last_id=[0-9]+&ts=[0-9]+.*");
        }
        assertTrue(standIn.server.getRequests().toString(), asciiDigits);
    }

    @Test
    public void anUpdateMessageDownloadsTheScopeAgain() throws Exception {
        ObrorioEvent event = startWithEvent();
        // Changes the file the server serves; the empty update message only asks the SDK to
        // download the app scope again.
        standIn.write("app_config.json", appConfigWithDelay(500));
        standIn.server.queueMessage("update_app_config", new JSONObject(), true);
        assertTrue(waitForDelay(event, 500));
    }

    @Test
    public void theServedLogLevelReachesTheLogger() throws Exception {
        // Adds log_level to the default scope by inserting it right after the ttl entry.
        standIn.write("default_config.json", standIn.read("default_config.json")
                .replace("\"ttl\": 3600,", "\"ttl\": 3600, \"log_level\": \"error\","));
        startWithEvent();
        Field level = Logger.class.getDeclaredField("level");
        level.setAccessible(true);
        // Reads the logger's private static level, so the served "error" must have become
        // Log.ERROR.
        assertEquals(Log.ERROR, level.getInt(null));
    }

    @Test
    public void aPreRenderEventIsMadeWhenTheConfigFirstHoldsIt() throws Exception {
        startWithEvent();
        // Adds a "ready" event with pre_render set true to the app scope sent in the message.
        standIn.server.queueMessage("app_config", new JSONObject(standIn.read("app_config.json").replace("\"quiet\": {\"flows\": {}},",
                "\"quiet\": {\"flows\": {}}, \"ready\": {\"pre_render\": true, \"flows\": {}},")), true);
        // Reaches the SDK controller and its private eventMap by reflection, because the test
        // never creates "ready" itself.
        java.lang.reflect.Method getSdk = Obrorio.class.getDeclaredMethod("getSdk");
        getSdk.setAccessible(true);
        final Field eventMap = SdkController.class.getDeclaredField("eventMap");
        eventMap.setAccessible(true);
        final Object sdk = getSdk.invoke(null);
        assertTrue("the SDK makes the event without the app asking", SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((java.util.Map<?, ?>) eventMap.get(sdk)).containsKey("ready");
            }
        }, 15000));
    }
}
