/*
 * Starts the server on a free port, writes the app's stored config to point at it, then brings
 * ExampleActivity up and waits for the SDK to request /brain.js. It then levels the player up
 * until the app starts an activity and drives that page by script. Next it queues a
 * rewards_available message and waits for the rewards page, whose script grants a reward that must
 * be acked at /ack/rewards. Robolectric records activity starts without running them, so page
 * builds each started activity from its intent.
 */
package com.obrorio.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrorio.android.views.webcontainer.WebContainerActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import standin.server.StandInServer;
import standin.webview.ShadowScriptWebView;

/**
 * Runs the example app under Robolectric against the stand-in server in server/, plays the
 * player's part, and prints what the SDK did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Count of TAG log lines already echoed; it only grows, so each line prints once across calls.
     */
    private int printed = 0;

    @Test
    public void run() throws Exception {
        try (StandInServer server = StandInServer.start(new File("server"), 0)) {
            // The app's stored config names the stand-in's default_config.
            File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
            config.mkdirs();
            Files.write(new File(config, "default_config.json").toPath(), ("{\"urls\": {\"default_config\": {\"url\": \"http://"
                    + server.getHttpHost() + "/default_config.json\", \"url_info\": [\"app\"]}}}").getBytes(StandardCharsets.UTF_8));

            // setup() runs create, start and resume, so the SDK is started and resumed before any
            // waiting.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            final ExampleActivity app = controller.get();
            assertTrue(idleUntil(server, "/brain.js"));
            print("config fetched: " + server.getRequests());

            // The player levels up until the brain offers the wall.
            Intent wall = null;
            // Each try idles about 500 ms, so 20 tries give the brain about 10 s;
            // getNextStartedActivity removes the intent it returns.
            for (int i = 0; i < 20 && wall == null; i++) {
                app.onLevelUp();
                idleUntil(server, null);
                wall = shadowOf(app).getNextStartedActivity();
            }
            assertTrue(wall != null);
            print("opened " + wall.getComponent().getShortClassName() + " " + wall.getStringExtra("url"));
            page(wall, "Android.close('done')");

            // The server announces a reward; the app shows it, and the page hands it out.
            server.queueMessage("rewards_available", new JSONObject("{\"completion_ids\": {\"7\": \"e\"}}"), true);
            Intent rewards = null;
            // 60 rounds of about 500 ms each give the SDK about 30 s.
            for (int i = 0; i < 60 && rewards == null; i++) {
                idleUntil(server, null);
                rewards = shadowOf(app).getNextStartedActivity();
            }
            assertTrue(rewards != null);
            print("opened " + rewards.getComponent().getShortClassName() + " " + rewards.getStringExtra("url"));
            page(rewards, "Android.reward(JSON.stringify({rewards: [{reward_id: 'gems', amount: '25', completion_ids: '7'}]}))");
            assertTrue(idleUntil(server, "/ack/rewards"));
            // A 0 ms timeout only reads a request that is already recorded.
            print("acked: " + server.awaitRequest("/ack/rewards", 0));
        }
    }

    /** Shows the started wall and runs script on its offer page, as the player's taps would. */
    private void page(Intent intent, String script) throws Exception {
        ActivityController<WebContainerActivity> controller =
                Robolectric.buildActivity(WebContainerActivity.class, intent).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Assumes that the first child of the content view holds the offer WebView as its second
        // child.
        WebView offer = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        ((ShadowScriptWebView) Shadow.extract(offer)).run(script);
        shadowOf(Looper.getMainLooper()).idle();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper for up to 10 s, or until the server got a request starting with prefix. */
    private boolean idleUntil(StandInServer server, String prefix) throws Exception {
        long end = System.currentTimeMillis() + (prefix == null ? 500 : 10000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            printAppLog();
            // The prefix is matched against all requests so far, so an earlier match returns at
            // once; otherwise this blocks for up to 20 ms.
            if (prefix != null && server.awaitRequest(prefix, 20) != null) {
                return true;
            }
            Thread.sleep(prefix == null ? 20 : 0);
        }
        // At the deadline, no prefix means success and a prefix means failure.
        return prefix == null;
    }

    private void printAppLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        for (; printed < logs.size(); printed++) {
            print("app: " + logs.get(printed).msg);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
