/*
 * Gathers facts about the device and the app once, in the constructor, and keeps them for the
 * getters to return. The user agent, the app token and the advertising values come from the
 * caller; the locale, screen size and version data are read from the platform. The getters only
 * return stored values, so changes after construction, such as a rotated screen, are not
 * reflected.
 */
package com.obrorio.android.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.obrorio.android.logging.Logger;

import java.util.Locale;

/** Keeps collected device data. */
public final class DeviceInfo {

	/**
	 * Supplies the advertising id and the ad tracking flag.
	 */
	public interface AdvertisingInfo {
		String getAdvertisingId();
		boolean isLimitAdTrackingEnabled();
	}

	private Logger log = Logger.getRoot().forObject(this);

	/** Platform, always "android". */
	private String platform = "android";
	public final String getPlatform() {
		return platform;
	}

	/** SDK version. */
	@SuppressWarnings("deprecation")
	private int sdkVersion = android.os.Build.VERSION.SDK_INT;
	/**
	 * The API level is stored as an int and returned as decimal text, so level 19 gives "19".
	 */
	public final String getSdkVersion() {
		return Integer.toString(sdkVersion);
	}

	/** User agent. */
	private String userAgent;
	public final String getUserAgent() {
		return userAgent;
	}

	private int screenWidth;
	public final int getScreenWidth() {
		return screenWidth;
	}

	private int screenHeight;
	public final int getScreenHeight() {
		return screenHeight;
	}

	private Context context;

	private String appToken;
	/**
	 * Returns the appToken passed to the constructor.
	 */
	public final String getLibraryVersion() {
		return appToken;
	}

	private String gaid;
	public final String getGaid() {
		return gaid;
	}

	private boolean limitAdTracking;
	public final boolean isLimitAdTracking() {
		return limitAdTracking;
	}


  /** Loaded from package manager. */
  private String appVersionName;
  public final String getAppVersionName() {
      return appVersionName;
  }
  
  /** Loaded from package manager. */
  private int appVersionCode;
  public final int getAppVersionCode() {
      return appVersionCode;
  }
  
	private String locale;
	public final String getLocale() {
		return locale;
	}

	@SuppressWarnings("deprecation")
	public DeviceInfo(Context context, String userAgent, AdvertisingInfo ai, String appToken) {
		this.userAgent = userAgent;
		// A null user agent is only logged; construction goes on and getUserAgent then returns
		// null.
		if (this.userAgent == null)
			log.error("You must resolve User Agent first!");

		this.appToken = appToken;

		// ai is dereferenced right away, so it must not be null, unlike the strings it returns.
		this.gaid = ai.getAdvertisingId();
		if (this.gaid == null)
			log.error("You must resolve GAID first!");

		// Uses the locale's toString form, language then country joined by an underscore, such as
		// "en_US".
		locale = Locale.getDefault().toString();

		limitAdTracking = ai.isLimitAdTrackingEnabled();

		// context has to be set before the next two calls, because both of them read it.
		this.context = context;

		updateScreenSize();
		loadPackageInfo();
	}

	@SuppressLint("NewApi")
	private void updateScreenSize() {
	    /* Display.getSize is only available from API 13 on. */
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    // Below API 13, Display.getSize does not exist, so the older getWidth and getHeight calls
	    // are used instead.
	    if (android.os.Build.VERSION.SDK_INT >= 13) { 
	    	Point p = new Point();
	    	display.getSize(p);
	    	
	    	screenWidth = p.x;
	    	screenHeight = p.y;
	    }
	    else {
	    	screenWidth = display.getWidth();
	        screenHeight = display.getHeight();
	    }
	}
	
	private void loadPackageInfo() {
	    try {
	    	// Flags 0 asks for the basic package info only, which is enough to read the version
	    	// name and code.
	    	PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    appVersionName = pi.versionName;
		    appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen for our own package.
			log.logThrowable(e);
			// These fallbacks let callers tell a failed lookup apart from real version data.
			appVersionName = "<error>";
			appVersionCode = -1;
		}
	}
}
