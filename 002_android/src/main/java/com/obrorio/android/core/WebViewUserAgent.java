/*
 * Reads the default user agent string of a newly created WebView, doing the read on the main
 * thread, then runs the caller's callback. getUserAgent returns null until that read has happened.
 */
package com.obrorio.android.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.obrorio.android.logging.Logger;

/** Get UserAgent by initializing invisible webview. */
public final class WebViewUserAgent {
    private String userAgent;
    private Context context;
    private Logger log = Logger.getRoot().forObject(this);

    public WebViewUserAgent(Context context) {
        this.context = context;
    }

    private Runnable onReady;

    public final void fetchUserAgent(Runnable onReady) {
        this.onReady = onReady;

        // A WebView must be created on the main thread, so calls from other threads are posted to
        // the main Looper; the callback then also runs on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            readUserAgent();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    readUserAgent();
                }
            });
        }
    }

    private void readUserAgent() {
        WebView webView = new WebView(context);
        userAgent = webView.getSettings().getUserAgentString();
        log.verbose("ua=" + userAgent);

        // onReady is called without a null check, so fetchUserAgent must be given a non-null
        // Runnable.
        onReady.run();
    }

    public final String getUserAgent() {
        return userAgent;
    }
}
