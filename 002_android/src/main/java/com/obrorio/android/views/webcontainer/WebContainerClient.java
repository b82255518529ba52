/*
 * Base WebViewClient that reports load errors to its owning WebContainerView and leaves the
 * reaction to subclasses.
 */
package com.obrorio.android.views.webcontainer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

abstract class WebContainerClient extends WebViewClient {

    private WebContainerView webContainer;

    public WebContainerClient(WebContainerView webContainerView) {
        this.webContainer = webContainerView;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Passes itself so the view knows which client failed; error code and url are not
        // forwarded.
        webContainer.onClientError(this);
    }

    abstract protected void handleError();
}
