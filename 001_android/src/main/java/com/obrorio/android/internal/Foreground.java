package com.obrorio.android.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.obrorio.android.logger.Logger;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
/** 
 * 
 * Foreground container class.
 *
 * A utility class to detect foreground/background states. There is some delay involved, so that short
 * in/out of turns are not processed.
 *  
 *
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
	/**
	 * A pause that qualifies app to be in foreground/background is considered bigger than this
	 */
	public static final long CHECK_DELAY = 500;
	/**
	 * Starts as foreground, so the first resume posts a check that finds nothing to change and
	 * fires no listener.
	 */
	private boolean foreground = true;
	private Runnable check;
	/**
	 * Listeners are added, removed and notified on the worker thread while it runs; check() throws
	 * for any other caller.
	 */
	private List<Listener> listeners = new ArrayList<Listener>();
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	/**
	 * Constructor
	 * @param ctx application context (can get via {@link android.content.Context#getApplicationContext()}) 
	 */
	public Foreground(Context ctx) {
		((Application) ctx.getApplicationContext())
				.registerActivityLifecycleCallbacks(this);
		logger.d("init");
	}

	/**
	 * Adds a listener
	 * @param listener
	 */
	public void addListener(Listener listener) {
		getObrorioThread().check();
		listeners.add(listener);
	}

	/**
	 * Removes a listener
	 * @param listener
	 */
	public void removeListener(Context ctx, Listener listener) {
		getObrorioThread().check();
		listeners.remove(listener);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Lifecycle callbacks arrive on the main thread; posting the work keeps check and
		// foreground touched only by the worker.
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				// Cancelling the pending check means only the last pause or resume within
				// CHECK_DELAY counts. For example, a pause then a resume 200 ms later leaves the
				// state unchanged and fires nothing.
				if (check != null)
					getObrorioThread().removeCallback(check);

				getObrorioThread().postDelayed(check = new Runnable() {
					@Override
					public void run() {
						// Listeners fire only on a real change, so repeated pauses do not repeat
						// onBecameBackground.
						if (foreground) {
							foreground = false;
							logger.d("app is in background");
							for (Listener l : listeners)
								l.onBecameBackground();
						}
					}
				}, CHECK_DELAY);
			}
		});
	}

	/**
	 * Protected so a subclass can supply another worker.
	 */
	protected ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	@Override
	public void onActivityResumed(Activity activity) {
		getObrorioThread().post(new Runnable() {
			@Override
			public void run() {
				if (check != null)
					getObrorioThread().removeCallback(check);

				getObrorioThread().postDelayed(check = new Runnable() {
					@Override
					public void run() {
						if (!foreground) {
							foreground = true;
							logger.d("app is in foreground");
							for (Listener l : listeners)
								l.onBecameForeground();
						}
					}
				}, CHECK_DELAY);
			}
		});
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	/**
	 * Application lifecycle listener.
	 *
	 */
	public interface Listener {
		/**
		 * Called when app becomes foreground
		 */
		public void onBecameForeground();

		/**
		 * Called when app becomes background
		 */
		public void onBecameBackground();
	}
}
