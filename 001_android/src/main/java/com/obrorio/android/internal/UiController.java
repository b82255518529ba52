package com.obrorio.android.internal;

import android.app.Activity;

import com.obrorio.android.video.VideoManager;

import org.json.JSONObject;

/**
 * Interface for controlling UI elements.
 *
 * 
 */
public interface UiController {

	/**
	 * Called when one of SDK activities is created.
	 *
	 * @param activity activity type
	 */
	public void onSdkActivityCreated(Class<? extends Activity> activity);


	/**
	 * Called when one of SDK activities is destroyed.
	 *
	 * @param activity activity type
	 */
	public void onSdkActivityDestroyed(Class<? extends Activity> activity);

	/**
	 * Adds a listener for an activity type state change.
	 *
	 * @param listener listener to notify
	 */
	public void addStateChangeListener(OnActivityStateChangeListener listener);

	/**
	 * Adds a listener to a reward received event.
	 *
	 * @param listener listener to notify
	 */
	public void addRewardIssuedListener(OnRewardReceivedListener listener);


	/**
	 * Called when a web view receives a reward json
	 */
	public void onWebViewRewardReceived(JSONObject object);
	
	/**
	 * Activity state change listener
	 *
	 */
	public interface OnActivityStateChangeListener {
		/**
		 * Activity was created
		 */
		public void onActivityCreated(Class<? extends Activity> activity);

		/**
		 * Activity was destroyed
		 */
		public void onActivityDestroyed(Class<? extends Activity> activity);
	}

	/**
	 * Rewards state change listener
	 */
	public interface OnRewardReceivedListener {
		/**
		 * Called on reward received
		 * @param object
		 */
		void onRewardReceived(JSONObject object);
	}

	/**
	 * Video subsystem controller
	 */
	public interface VideoController {
 		/**
 		 * mediaId is the same identifier that markVideoAsInvalid takes.
 		 */
 		public void playVideo(String path, String mediaId, boolean skipOnBack);
 		public void fireCompletionPixel(String path);
		public void fireVideoPixel(String url);
		/**
		 * Only this call reports back, through the callback; the other calls return nothing to the
		 * caller.
		 */
		public void fireEndcapPixel(String url, VideoManager.FirePixelCallback firePixelCallback);
		public void markVideoAsInvalid(String mediaId);
	}

	/**
	 * Video operations are exposed as their own nested interface rather than as methods of this
	 * one.
	 */
	public VideoController getVideoController();
}
