/*
 * A WebViewClient base that hands each load error to the owning WebContainerView along with
 * itself, so the view holds the client whose subclass supplies the alert-close hook.
 */
package com.obrorio.android.views.webcontainer;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 
 * Forwards load errors to the WebContainerView
 * 
 */
abstract class BaseWebViewClient extends WebViewClient {
	
	private WebContainerView webContainerView;

	public BaseWebViewClient(WebContainerView webContainerView) {
		this.webContainerView = webContainerView;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		
		webContainerView.onReceivedError(view, errorCode, description, failingUrl, this);
	}
	
	/**
	 * Subclasses decide what happens once the connection-error alert is closed.
	 */
	abstract protected void onConnectionErrorAlertClose();

}
