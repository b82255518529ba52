/*
 * Hosts the offer wall as a vertical layout of two JavaScript-enabled WebViews: a nav bar sized to
 * its content, above an offer page that takes the rest of the height. The owning activity calls
 * loadUrl and saves and restores both pages through saveState and restoreState. A hidden instance
 * becomes visible in onActivityCreated. Each page gets a JsBridge under the name "Android", and
 * bridge calls that reach the activity are posted to the main looper and routed to the
 * EventListener. A load error opens one non-cancelable reload-or-close dialog, and every close
 * path ends in handleCloseOfferwallView with a reason string.
 */
package com.obrorio.android.views.webcontainer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.obrorio.android.localization.ErrorDialogStrings;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.DeferredVideoHost;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offer wall: the nav bar WebView above the offer WebView. Pages talk to the SDK through the
 * "Android" script bridge; load errors show the localized error dialog.
 */
public class WebContainerView extends LinearLayout {
    /**
     * What the view asks of the activity that shows it.
     */
    public interface EventListener {
        void handleCloseOfferwallView(String reason);

        void handleOpenOfferwallView(String url);

        void setFlowId(String flowId);

        void setCustomerFlowId(String customerFlowId);

        String getFlowId();

        String getCustomerFlowId();
    }

    /**
     * Pages reach the bridge under this global name; a page script calls it as, for example,
     * Android.close('done').
     */
    private static final String BRIDGE_NAME = "Android";
    /**
     * Each WebView's state is nested under its own key, so the two pages share one outState
     * without their entries overlapping.
     */
    private static final String OFFER_STATE_KEY = "offer_web_view";
    private static final String NAV_BAR_STATE_KEY = "nav_bar_web_view";

    private Logger logger = Logger.getRoot().forObject(this);
    /**
     * Bridge methods run on a WebView thread, so anything that reaches the listener is posted
     * through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handed to the pages unchanged through getVic; the field is final and set in the constructor,
     * so the bridge reads it without posting.
     */
    private final String vic;
    private final String containerConfig;
    private final WebView navBarWebView;
    private final WebView offerWebView;
    /**
     * Stays null until setOnEventListener is called; every use checks for null, so events that
     * come before then are dropped.
     */
    private EventListener listener;
    /**
     * Kept so a second load error, from either page, does not open another dialog while this one
     * is showing.
     */
    private AlertDialog errorDialog;

    public WebContainerView(Context context, String vic, String containerConfigJson) {
        this(context, false, vic, containerConfigJson);
    }

    /**
     * A hidden view is built ahead of time and shown once an activity takes it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebContainerView(Context context, boolean hidden, String vic, String containerConfigJson) {
        super(context);
        this.vic = vic;
        this.containerConfig = containerConfigJson;
        setOrientation(VERTICAL);
        if (hidden) {
            // INVISIBLE rather than GONE, so the prebuilt view still takes part in layout while it
            // waits for an activity.
            setVisibility(View.INVISIBLE);
        }
        navBarWebView = createWebView(context);
        offerWebView = createWebView(context);
        // The order of addView fixes the children: the nav bar is child 0 and the offer page is
        // child 1, which FireTest relies on.
        addView(navBarWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 lets the offer page fill whatever height the nav bar leaves,
        // including all of it once the nav bar is GONE.
        addView(offerWebView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView createWebView(Context context) {
        final WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), BRIDGE_NAME);
        // onClientError receives this client, so the dialog's reload button reloads exactly the
        // WebView whose load failed.
        webView.setWebViewClient(new WebContainerClient(this) {
            @Override
            protected void handleError() {
                webView.reload();
            }
        });
        return webView;
    }

    public final void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * A null or empty navBarUrl hides the nav bar with GONE, so the offer page takes the full
     * height. A null url leaves the offer page as it is, for example after restoreState.
     */
    public final void loadUrl(String url, String navBarUrl) {
        logger.debug("loadUrl " + url + " nav bar " + navBarUrl);
        if (navBarUrl != null && navBarUrl.length() > 0) {
            navBarWebView.loadUrl(navBarUrl);
        } else {
            navBarWebView.setVisibility(View.GONE);
        }
        if (url != null) {
            offerWebView.loadUrl(url);
        }
    }

    public final void onActivityCreated() {
        setVisibility(View.VISIBLE);
    }

    public final void saveState(Bundle outState) {
        Bundle offerState = new Bundle();
        offerWebView.saveState(offerState);
        outState.putBundle(OFFER_STATE_KEY, offerState);
        Bundle navBarState = new Bundle();
        navBarWebView.saveState(navBarState);
        outState.putBundle(NAV_BAR_STATE_KEY, navBarState);
    }

    /**
     * getBundle returns null for a missing key, so a bundle saved without these keys restores
     * nothing and leaves both pages untouched.
     */
    public final void restoreState(Bundle savedState) {
        Bundle offerState = savedState.getBundle(OFFER_STATE_KEY);
        if (offerState != null) {
            offerWebView.restoreState(offerState);
        }
        Bundle navBarState = savedState.getBundle(NAV_BAR_STATE_KEY);
        if (navBarState != null) {
            navBarWebView.restoreState(navBarState);
        }
    }

    /**
     * Back walks the offer page's history, then closes the wall.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys other than back return false, so they keep propagating.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // For example, with the offer page two pages deep, the first back returns to the earlier
        // page and the next back closes with reason "back"; either way the key is consumed.
        if (offerWebView.canGoBack()) {
            offerWebView.goBack();
        } else {
            close("back");
        }
        return true;
    }

    /**
     * Offers to reload the failed page or to close the wall, in the served localization.
     */
    final void onClientError(final WebContainerClient client) {
        logger.error("web container load error");
        Activity activity = findActivity(getContext());
        // Shows nothing when no Activity can be found behind the context, when that activity is
        // finishing, or when a dialog from an earlier error is still showing.
        if (activity == null || activity.isFinishing() || (errorDialog != null && errorDialog.isShowing())) {
            return;
        }
        errorDialog = new AlertDialog.Builder(activity)
                .setTitle(ErrorDialogStrings.getString(ErrorDialogStrings.TITLE_KEY))
                .setMessage(ErrorDialogStrings.getString(ErrorDialogStrings.QUESTION_KEY))
                .setCancelable(false)
                .setPositiveButton(ErrorDialogStrings.getString(ErrorDialogStrings.RELOAD_KEY),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the client's handleError, which createWebView overrides to
                                // reload the failed page.
                                client.handleError();
                            }
                        })
                .setNegativeButton(ErrorDialogStrings.getString(ErrorDialogStrings.CLOSE_KEY),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closes with reason "error"; nothing happens if no listener is
                                // set.
                                close("error");
                            }
                        })
                .show();
    }

    /**
     * Unwraps the ContextWrapper chain until it meets an Activity. For example, a
     * ContextThemeWrapper around an activity yields that activity, while a chain that ends in a
     * non-wrapper base context yields null.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void close(String reason) {
        if (listener != null) {
            listener.handleCloseOfferwallView(reason);
        }
    }

    /**
     * Called by the pages on a WebView thread; what reaches the activity is posted to the main
     * thread.
     */
    final class JsBridge {
        @JavascriptInterface
        public final String getVic() {
            return vic;
        }

        @JavascriptInterface
        public final String getContainerConfig() {
            return containerConfig;
        }

        /**
         * Posted, so the close reaches the listener only after the script call returns and the
         * main queue runs.
         */
        @JavascriptInterface
        public final void close(final String reason) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebContainerView.this.close(reason);
                }
            });
        }

        @JavascriptInterface
        public final void setFlowId(final String flowId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.setFlowId(flowId);
                    }
                }
            });
        }

        @JavascriptInterface
        public final void setCustomerFlowId(final String customerFlowId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.setCustomerFlowId(customerFlowId);
                    }
                }
            });
        }

        @JavascriptInterface
        public final void reward(String rewardJson) {
            try {
                DeferredVideoHost.getInstance().sendJson(new JSONObject(rewardJson));
            } catch (JSONException e) {
                logger.logThrowable(e);
            }
        }

        @JavascriptInterface
        public final void openVideo(String videoUrl, String skipLabel) {
            DeferredVideoHost.getInstance().getJsCallbacks().openVideo(videoUrl, skipLabel, false);
        }

        @JavascriptInterface
        public final void firePixel(String url) {
            DeferredVideoHost.getInstance().getJsCallbacks().firePixel(url);
        }
    }
}
