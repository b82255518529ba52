/*
 * Tests video offers against the StandInServer: downloading the offer video into the SDK's assets,
 * reporting loaded videos, resuming partial downloads, playing the local file and firing its
 * tracking pixels, and making room once cached videos expire. setUp writes a 5000-byte clip and an
 * endcap that closes the screen, and stores the config without starting the SDK, so a test can
 * still change served or local files first. saved and downloaded work out where the SDK keeps a
 * video by passing its URL through AppUtils.toSafeFileName. serveVideos rewrites app_config.json
 * with a new event that lists many videos and waits until the SDK has taken it in.
 */
package com.obrorio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obrorio.android.core.AppUtils;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;

/** Video offers: downloads, the video screen and its pixels. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final String FONT_URL =
            "https://assets.cdn.example/static3/css/fonts/font-awesome/fontawesome-webfont.ttf";
    private StandIn standIn;
    private Activity activity;
    /**
     * Seeded with 7 in setUp, so every run downloads the same bytes and a partial file can be
     * compared byte for byte.
     */
    private final byte[] video = new byte[5000];
    private String videoUrl;
    /**
     * Only set by startAndAwaitVideo; tests that skip it never use it.
     */
    private AppListeners app;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        new Random(7).nextBytes(video);
        // Videos are served from root/videos/, so the file written here is what dl_url later
        // names.
        new File(standIn.root, "videos").mkdir();
        Files.write(new File(standIn.root, "videos/clip.mp4").toPath(), video);
        // The endcap only says close, which is what makes the video screen finish after
        // completion.
        standIn.write("endcap.json", "{\"action\": \"close\"}");
        videoUrl = "http://" + standIn.server.getHttpHost() + "/videos/clip.mp4";
        activity = SdkTestSupport.newActivity();
        standIn.storeConfig(activity);
        // The player's icon font comes from a fixed outside host that is out of reach here: it is
        // in place, as after an earlier run, so it does not hold up the video downloads.
        File assets = new File(activity.getExternalFilesDir(null), "assets");
        assets.mkdirs();
        // The file takes the name the SDK gives its downloads of FONT_URL, and one byte is enough
        // for it to exist.
        Files.write(new File(assets, AppUtils.toSafeFileName(FONT_URL)).toPath(), new byte[] {1});
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    private File downloaded() {
        return saved("clip");
    }

    /**
     * Listeners are registered right after initApp and before any event is fired.
     */
    private void startAndAwaitVideo() throws Exception {
        Obrorio.initApp(activity, "key");
        app = AppListeners.register();
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // File.length() is 0 for a file that does not exist yet, so this also covers a
                // download that has not started; it passes only at the full 5000 bytes.
                return downloaded().length() == video.length;
            }
        }, 20000));
    }

    @Test
    public void videoOffersDownloadAndTheLoadedOnesGoToTheServer() throws Exception {
        startAndAwaitVideo();
        // The saved bytes must equal the served clip exactly.
        assertArrayEquals(video, Files.readAllBytes(downloaded().toPath()));
        // URL params are rebuilt on a config change, so the second update names the loaded video.
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A new update is pushed on every pass, so the config is fetched again once the
                // video has loaded.
                standIn.server.queueMessage("update_app_config", new org.json.JSONObject(), true);
                SdkTestSupport.waitFor(new Callable<Boolean>() {
                    public Boolean call() {
                        // A queued message count of 0 means the update was delivered, and only
                        // then are the requests scanned.
                        return standIn.server.getQueuedMessageCount() == 0;
                    }
                }, 3000);
                for (String request : standIn.server.getRequests()) {
                    // The video is named by its offer id, offer-clip, in a loaded_vts parameter
                    // that must end the app_config URL.
                    if (request.startsWith("/app_config.json") && request.endsWith("&loaded_vts=offer-clip")) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
    }

    @Test
    public void anErrorAnswerIsNotSavedAsTheVideo() throws Exception {
        // Without the file the server returns an error for the video request, which the SDK must
        // not save.
        new File(standIn.root, "videos/clip.mp4").delete();
        Obrorio.initApp(activity, "key");
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/videos/clip.mp4", 20000));
        // waitFor has to time out here: for 3 s after the request, no file may appear at the
        // download path.
        assertFalse(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return downloaded().exists();
            }
        }, 3000));
    }

    @Test
    public void anEmptyExpiryFallsBackToTheDefault() throws Exception {
        // An empty string in place of the 3600 expiry must not stop the download; the test passes
        // once the full video is saved.
        standIn.write("app_config.json", standIn.read("app_config.json").replace("\"exp\": 3600", "\"exp\": \"\""));
        startAndAwaitVideo();
    }

    @Test
    public void aPartialDownloadResumes() throws Exception {
        File partials = new File(activity.getExternalFilesDir(null), "partials");
        partials.mkdirs();
        byte[] partial = new byte[400];
        // The 400-byte partial file has zeros in bytes 0–199 and the clip's real bytes in 200–399.
        System.arraycopy(video, 200, partial, 200, 200);
        Files.write(new File(partials, AppUtils.toSafeFileName(videoUrl) + ".partial").toPath(), partial);
        startAndAwaitVideo();
        byte[] expected = video.clone();
        // If the download resumes at offset 400, the result is the kept 400 bytes followed by
        // bytes 400–4999 of the clip, so only the first 200 bytes stay zero; a fresh download
        // would have no zeros.
        Arrays.fill(expected, 0, 200, (byte) 0);
        assertArrayEquals("the kept part and the rest", expected, Files.readAllBytes(downloaded().toPath()));
    }

    private ActivityController<VideoContainerActivity> fireVideo(ObrorioEvent trailer) throws Exception {
        trailer.fire();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertNotNull(intent);
        assertEquals(VideoContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The fired event must start VideoContainerActivity, which is then created with that
        // intent and brought to resumed.
        return Robolectric.buildActivity(VideoContainerActivity.class, intent).setup();
    }

    private static ShadowVideoView player(Activity screen) {
        // The player is the first VideoView among the children of the layout that fills the
        // content view; null means there is none.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof VideoView) {
                return Shadow.extract(child);
            }
        }
        return null;
    }

    @Test
    public void aVideoFlowPlaysTheLocalFileFiresItsPixelsAndMovesOn() throws Exception {
        startAndAwaitVideo();
        ObrorioEvent trailer = Obrorio.createEvent("trailer");
        assertTrue(AvailabilityTest.awaitAvailability(trailer, true));
        ActivityController<VideoContainerActivity> screen = fireVideo(trailer);
        ShadowVideoView player = player(screen.get());
        // The player is given the path of the saved file, not the remote URL.
        assertEquals(downloaded().getAbsolutePath(), player.getVideoPath());

        // Robolectric does not play video, so the tests call the prepared, completion and error
        // callbacks themselves.
        player.getOnPreparedListener().onPrepared(null);
        // Being prepared sends the start pixel, and completion sends the conversion pixel and
        // fetches endcap.json.
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/track/start", 10000));
        player.getOnCompletionListener().onCompletion(null);
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/track/conversion", 10000));
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/endcap.json", 10000));
        // The endcap's close action finishes the screen; destroying it afterwards lets the
        // listeners hear the event close.
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.get().isFinishing();
            }
        }, 10000));
        screen.pause().stop().destroy();
        assertTrue(app.await("closed:trailer"));
    }

    @Test
    public void aVideoThatFailsIsNotOfferedAgain() throws Exception {
        startAndAwaitVideo();
        ObrorioEvent trailer = Obrorio.createEvent("trailer");
        assertTrue(AvailabilityTest.awaitAvailability(trailer, true));
        ActivityController<VideoContainerActivity> screen = fireVideo(trailer);
        // A playback error finishes the screen at once, with no waiting needed.
        player(screen.get()).getOnErrorListener().onError(null, 1, 0);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        // The event is still reported as available, but firing it must start no activity, so the
        // failed video is not offered again.
        assertTrue(AvailabilityTest.awaitAvailability(trailer, true));
        trailer.fire();
        SdkTestSupport.drainQueue(3000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Narrowed to ShadowActivity so the started-activity checks can be called on what it returns.
     */
    private static org.robolectric.shadows.ShadowActivity shadowOf(Activity activity) {
        return org.robolectric.Shadows.shadowOf(activity);
    }

    private File saved(String name) {
        // Builds the URL exactly as serveVideos does, because the saved file's name comes from
        // that URL.
        String url = "http://" + standIn.server.getHttpHost() + "/videos/" + name + ".mp4";
        return new File(activity.getExternalFilesDir(null), "assets/" + AppUtils.toSafeFileName(url));
    }

    /**
     * Serves a config with an event whose flow lists the given videos, each expiring after 1 s, and
     * waits until the SDK has taken it in: a new event then shows the flow's title, tc.
     */
    private void serveVideos(final String tc, String... names) throws Exception {
        // The trailer's clip offer data is copied as a template, so every new video keeps its
        // other fields and changes only oid, exp, tc and dl_url.
        JSONObject config = new JSONObject(standIn.read("app_config.json"));
        JSONObject offer = config.getJSONObject("events").getJSONObject("trailer").getJSONObject("flows")
                .getJSONObject("clip").getJSONObject("offer_rotation").getJSONObject("video_trailer_data");
        JSONObject subflows = new JSONObject();
        for (String name : names) {
            Files.write(new File(standIn.root, "videos/" + name + ".mp4").toPath(), video);
            // Each copy is parsed again from the template's text, so the subflows do not share one
            // object.
            JSONObject data = new JSONObject(offer.toString()).put("oid", name).put("exp", 1).put("tc", tc)
                    .put("dl_url", "http://" + standIn.server.getHttpHost() + "/videos/" + name + ".mp4");
            subflows.put(name, new JSONObject().put("offer_rotation", new JSONObject().put("video_trailer_data", data)));
        }
        // The new "many" event has one fullscreen flow called "wall" whose subflows are the videos
        // and whose display title is tc.
        config.getJSONObject("events").put("many", new JSONObject().put("flows", new JSONObject().put("wall",
                new JSONObject().put("container", "fullscreen").put("subflows", subflows)
                        .put("mobile_display_info", new JSONObject().put("title", tc)))));
        standIn.write("app_config.json", config.toString());
        standIn.server.queueMessage("update_app_config", new JSONObject(), true);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ObrorioEvent many = Obrorio.createEvent("many");
                // The title check tells this config apart from one served earlier, because each
                // call passes a new tc.
                return AvailabilityTest.awaitAvailability(many, true)
                        && tc.equals(many.getTouchpointInfo().getMap().get("title"));
            }
        }, 15000));
    }

    @Test
    public void staleVideosMakeRoomForNewOnes() throws Exception {
        startAndAwaitVideo();
        // Nine new videos plus the trailer's clip fill the cache.
        String[] nine = {"v0", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8"};
        serveVideos("a", nine);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String name : nine) {
                    // Every one of the nine must be saved in full before the cache counts as full.
                    if (saved(name).length() != video.length) {
                        return false;
                    }
                }
                return true;
            }
        }, 15000));
        // with the trailer's clip the cache is full; served again, the saved videos get their 1 s expiry
        serveVideos("b", nine);
        // 2.5 s is longer than the 1 s expiry that the second serve gave the saved videos.
        Thread.sleep(2500);
        // Only v9 is served now; a request for it shows that an expired video was dropped to make
        // room.
        serveVideos("c", "v9");
        assertNotNull("an expired video made room", SdkTestSupport.awaitRequest(standIn.server, "/videos/v9.mp4", 15000));
    }
}
