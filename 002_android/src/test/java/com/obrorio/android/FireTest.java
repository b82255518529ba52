/*
 * Tests that fire events and follow what the SDK starts. fireWall fires an event, waits for the
 * next started intent, checks that it names WebContainerActivity and builds that activity.
 * offerView takes the offer WebView out of the wall's content. runAndClose runs script on the
 * offer page and drains the main queue so posted bridge calls run, then checks the wall is
 * finishing before ending its lifecycle. Tests then read what AppListeners heard or which intent
 * was started next.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrorio.android.views.webcontainer.WebContainerActivity;
import com.obrorio.android.views.webcontainer.WebContainerPopupActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.webview.ShadowScriptWebView;

/** Firing an event: the offer wall, its script bridge, the popup, impressions, the event listener. */
@RunWith(RobolectricTestRunner.class)
public class FireTest {
    private StandIn standIn;
    private Activity activity;
    private AppListeners app;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        activity = standIn.startApp();
        app = AppListeners.register();
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    private ObrorioEvent availableEvent(String name) throws Exception {
        ObrorioEvent event = Obrorio.createEvent(name);
        assertTrue(AvailabilityTest.awaitAvailability(event, true));
        return event;
    }

    private static WebView offerView(Activity wall) {
        ViewGroup content = wall.findViewById(android.R.id.content);
        // Assumes the content's first child is the wall's layout, with the offer page at index 1
        // after the nav bar.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
    }

    /** Fires the event and opens the wall it starts. */
    private ActivityController<WebContainerActivity> fireWall(ObrorioEvent event) throws Exception {
        event.fire();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertNotNull("the wall is started", intent);
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so the wall loads its pages.
        return Robolectric.buildActivity(WebContainerActivity.class, intent).setup();
    }

    /** Runs script on the wall's offer page, then lets the activity finish as Android would. */
    private void runAndClose(ActivityController<WebContainerActivity> wall, String script) throws Exception {
        ((ShadowScriptWebView) Shadow.extract(offerView(wall.get()))).run(script);
        // Needed because bridge calls such as close are posted to the main handler rather than run
        // at once.
        SdkTestSupport.drainQueue(2000);
        assertTrue(wall.get().isFinishing());
        // The activity only marked itself finishing, so the rest of its lifecycle is driven here.
        wall.pause().stop().destroy();
    }

    @Test
    public void theWallLoadsItsPagesClosesThroughItsBridgeAndOpensAgain() throws Exception {
        ObrorioEvent event = availableEvent("level_up");
        ActivityController<WebContainerActivity> wall = fireWall(event);
        String host = "http://" + standIn.server.getHttpHost();
        // startsWith, because more query parameters follow app_id.
        assertTrue(shadowOf(offerView(wall.get())).getLastLoadedUrl().startsWith(host + "/wall.html?app_id=key"));
        WebView navBar = (WebView) ((ViewGroup) offerView(wall.get()).getParent()).getChildAt(0);
        assertEquals(host + "/navbar.html", shadowOf(navBar).getLastLoadedUrl());

        runAndClose(wall, "Android.close('done')");
        assertTrue(app.await("closed:level_up"));

        // After the close, the event answers available again and a second fire starts another
        // wall.
        assertTrue("the runner is free again", AvailabilityTest.awaitAvailability(event, true));
        fireWall(event);
    }

    @Test
    public void aFlowIdRunsTheSelectorFlow() throws Exception {
        ActivityController<WebContainerActivity> wall = fireWall(availableEvent("level_up"));
        runAndClose(wall, "Android.setFlowId('thanks'); Android.close('done')");
        // The flow chosen by setFlowId starts as the next activity, with its page in the "url"
        // extra.
        Intent next = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertNotNull(next);
        assertTrue(next.getStringExtra("url").contains("/thanks.html"));
    }

    @Test
    public void aCustomerFlowIdCallsOpenFlow() throws Exception {
        ActivityController<WebContainerActivity> wall = fireWall(availableEvent("level_up"));
        runAndClose(wall, "Android.setCustomerFlowId('shop'); Android.close('done')");
        assertTrue(app.await("openFlow:level_up:shop"));
    }

    @Test
    public void shouldOpenFalseKeepsTheWallShut() throws Exception {
        app.shouldOpen = false;
        availableEvent("level_up").fire();
        assertTrue(app.await("shouldOpen:level_up"));
        // The queue is drained so that any start would already have happened; the refusal leaves
        // none.
        SdkTestSupport.drainQueue(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEventWithoutAFlowCallsOnUnavailable() throws Exception {
        // level_up is made available first so the script is loaded before quiet is fired.
        availableEvent("level_up");
        Obrorio.createEvent("quiet").fire();
        assertTrue(app.await("unavailable:quiet"));
    }

    @Test
    public void aPopupFlowOpensThePopupActivity() throws Exception {
        availableEvent("popup_offer").fire();
        Intent intent = SdkTestSupport.awaitStartedActivity(activity, 10000);
        assertEquals(WebContainerPopupActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getStringExtra("url").contains("/popup.html"));
    }

    @Test
    public void fireImpressionRequestsTheImpressionUrl() throws Exception {
        availableEvent("level_up").fireImpression();
        assertNotNull(SdkTestSupport.awaitRequest(standIn.server, "/track/impression?sid=", 10000));
    }

    @Test
    public void aWallLoadErrorShowsTheLocalizedText() throws Exception {
        ActivityController<WebContainerActivity> wall = fireWall(availableEvent("level_up"));
        WebView offer = offerView(wall.get());
        // Calls the client's error callback directly, which shows the dialog built in
        // onClientError.
        shadowOf(offer).getWebViewClient().onReceivedError(offer, -2, "no network", "http://x/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The expected title and reload label come from the localization the SDK loaded, not from
        // a built-in default.
        assertEquals("Keine Verbindung.", shadowOf(dialog).getTitle().toString());
        assertEquals("Neu laden", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
