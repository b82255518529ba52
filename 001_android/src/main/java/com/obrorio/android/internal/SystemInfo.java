package com.obrorio.android.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.obrorio.android.logger.Logger;

/**
 * Resolves and exposes system properties as seen by TP Services
 *
 * 
 *
 */
public class SystemInfo {
    /**
     * Kept for resolveDisplay and resolveAppVer; the constructor docs ask for the application
     * context.
     */
    private Context context;
    //this is 'os_version' TP Services wants:
    private int apiLevel;
    /**
     * Fixed value; this class only describes Android.
     */
    private String osType = "android";
    private int width;
    private int height;
    private String userAgent;
    private String sdkver;
    private String gaid;
    private boolean isTrackingEnabled;
    private String appVer;
    private int appVerCode;

    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Construction method
     * @param context Application context used to resolve app ver and device display size
     * @param userAgent Resolved user agent string
     * @param resolvedGaid Google advertising profile information
     * @param sdkver SDK string
     */
	public SystemInfo(Context context, String userAgent, GaidProvider resolvedGaid, String sdkver) {
        // Stored as an int; getOsVersion returns it as a decimal string, for example 19 becomes
        // "19".
        apiLevel= android.os.Build.VERSION.SDK_INT;
        this.userAgent = userAgent;
        // A missing user agent is only logged, and the field stays null. Resolve it with
        // UserAgentResolver before constructing this.
        if (this.userAgent == null)
        	logger.e("You must resolve User Agent first!");

        this.sdkver = sdkver;

        // resolvedGaid itself must not be null. Only the values it returns may be null, and a null
        // GAID is only logged.
        this.gaid = resolvedGaid.getGaid();
        if (this.gaid == null)
        	logger.e("You must resolve GAID first!");
 
        isTrackingEnabled = resolvedGaid.isTrackingEnabled();
       
        // Must be set before resolveDisplay and resolveAppVer, which both read it.
        this.context = context;

        resolveDisplay();
        resolveAppVer();
	}
	
	@SuppressLint("NewApi")
	private void resolveDisplay() {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	
    	// Display.getSize exists from API 13; older versions fall back to getWidth and getHeight.
    	if (Build.VERSION.SDK_INT >= 13) {
    		Point size = new Point();
    		display.getSize(size);
    		this.width = size.x;
    		this.height = size.y;
    	}
    	else {
    		this.width = display.getWidth();
    		this.height = display.getHeight();
    	}
    }

    private void resolveAppVer() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = pInfo.versionName;
            appVerCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        	logger.e(e);
        	// On lookup failure, getAppVer returns "<error>" and getAppVerCode returns -1.
        	appVer = "<error>";
        	appVerCode = -1;
        }
	}

	public String getOsType() {
        return osType;
    }

    /**
	 * @return the apiLevel
	 */
	public String getOsVersion() {
		return "" + apiLevel;
	}

    public String getUserAgent() {
        return userAgent;
    }

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}
	
    public String getSdkVer() {
        return sdkver;
    }

	public String getGaid() {
		return gaid;
	}

	public boolean isTrackingEnabled() {
		return isTrackingEnabled;
	}

	public String getAppVer() {
		return appVer;
	}

	public int getAppVerCode() {
		return appVerCode;
	}

	/**
	 * GAID provider. Supplies GAID and tracking state.
	 *
	 * 
	 *
	 */
	public interface GaidProvider {
		/**
		 * Google advertising ID
		 * @return
		 */
		public String getGaid();
		
		/**
		 * Whether ad tracking is enabled
		 * @return
		 */
		public boolean isTrackingEnabled();
	}
}
