package com.obrorio.android.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.obrorio.android.logger.Logger;

/**
 * Resolves user agent via {@link android.webkit.WebView}
 *
 * The lookup itself always runs on the UI thread.
 *
 * 
 *
 */
public class UserAgentResolver {
	private String ua;
	private Context ctx;
	/**
	 * Only the latest callback is kept; calling resolve again before the first lookup finishes
	 * replaces it.
	 */
	private Runnable onResolved;
	
	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	
	/**
	 * Constructor
	 * @param ctx Application context
	 */
	public UserAgentResolver(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Resolves user agent
	 * @param onResolved
	 */
	public void resolve(Runnable onResolved) {
        this.onResolved = onResolved;
        
    	// The WebView is created on the main thread. When called from elsewhere, resolve returns
    	// before ua is set.
    	if (Looper.myLooper() == Looper.getMainLooper()) {
    		doResolve();
    	}
    	else {
	        new Handler(Looper.getMainLooper()).post(new Runnable(){
	            @Override
	            public void run() {
	            	doResolve();
	            }
	        });
    	}
    }

    private void doResolve() {
        // Created only to read its default user agent string.
        WebView webView = new WebView(ctx);
        ua = webView.getSettings().getUserAgentString();
        logger.v("ua=" + ua);
        // Runs on the main thread after ua is set; onResolved must not be null.
        onResolved.run();
    }

    /**
     * Gets the resolved user agent.
     * @return The user agent or null if not resolved
     */
    public String getUserAgent() {
        return ua;
    }
}
