/*
 * Keeps the current set of video offer configurations, asks the asset manager to download their
 * files with a per-URL expiry, reports which offers already have cached files, and launches a
 * full-screen player activity for one of them. Tracking pixels are sent on background threads, and
 * the completion pixel is sent at most once between calls to openVideo through a shared flag.
 * Endcap pixel responses are read as JSON off-thread, then posted back to the task queue before
 * they reach the caller's callback. Public methods call checkThread on the shared TaskQueue first,
 * so they expect to run on that queue's thread.
 */
package com.obrorio.android.video;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrorio.android.core.SafeThread;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoController {
	
	private final VideoAssetManager cache;
	/**
	 * Only updateVideos reassigns this, and it replaces the whole set, so a change is never
	 * applied partly.
	 */
	private Set<OfferConfig> videos = new HashSet<OfferConfig>();;
	private static String cacheDirName = "tpvideo";
	private Logger logger = Logger.getRoot().forObject(this);
	
	private final Context context;
	
	/**
	 * Set by the first completion pixel and cleared when openVideo launches a video, so later
	 * completion reports for the same playback are dropped.
	 */
	private boolean completionFired;
		
	public VideoController(Context context, VideoAssetManager cache) {
		TaskQueue.getInstance().checkThread();
		this.context = context;
		this.cache = cache;
		// Requested up front so that openVideo can pass the font's path; if the file is still
		// missing at that point, an empty path is passed instead.
		cache.downloadFontAwesome();
	}
	
	// Replaces the configured videos and schedules downloads only if the configuration changed
	public final void updateVideos(Set<OfferConfig> newVideos) {
		TaskQueue.getInstance().checkThread();
		
		// A null update is handled as an empty set, so it clears a non-empty configuration and
		// schedules downloads for nothing.
		if (newVideos == null) {
			newVideos = new HashSet<OfferConfig>();
		}
		
		// If nothing changed, downloads are not scheduled again and the stored set is kept.
		if (configurationEquals(videos, newVideos)) {
			logger.debug("Configuration did not change, not rescheduling downloads");
			return;
		}
		
		videos = extractNames(newVideos);
		
		Map<String, Integer> expirationMap = new HashMap<String, Integer>();
		
		// Only configs with all required keys are downloaded. If two configs share a download URL,
		// the expiry of whichever one the HashSet yields last wins, and that order is not defined.
		for (OfferConfig v : videos) {
			if (v.hasRequiredKeys()) {
				expirationMap.put(v.getDownloadUrl(), v.getExpiry());
			}
		}
		
		cache.downloadVideos(expirationMap);
	}
	
    /**
     * Does NOT depend on order of elements
     */
	private static boolean configurationEquals(Set<OfferConfig> a, Set<OfferConfig> b) {
		// Offers are grouped by offer id, and the sets match when both have the same ids, the same
		// number of variants per id, and each variant of a is found by equals in b's list.
		// Example: a = {X1, X2} and b = {X1, X3}, all with id X: the sizes match, but X2 is not in
		// b's list, so the result is false.
		if (a.size() != b.size()) {
			return false;
		}
		
		Map<String, List<OfferConfig>> groupedA = groupByName(a);
		Map<String, List<OfferConfig>> groupedB = groupByName(b);
		
		if (groupedA.size() != groupedB.size()) {
			return false;
		}
		
		for (Entry<String, List<OfferConfig>> entry : groupedA.entrySet()) {
			List<OfferConfig> variantsB = groupedB.get(entry.getKey());
			if (variantsB == null) {
				return false;
			}
			List<OfferConfig> variantsA = entry.getValue();
			if (variantsA.size() != variantsB.size()) {
				return false;
			}
			for (OfferConfig c : variantsA) {
				if (!variantsB.contains(c)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	private static Map<String, List<OfferConfig>> groupByName(Set<OfferConfig> videos) {
		// Each offer id maps to the list of all configs that share it; a null id is also a valid
		// HashMap key.
		Map<String, List<OfferConfig>> result = new HashMap<String, List<OfferConfig>>();
		for (OfferConfig config : videos) {
			String name = config.getOfferId();
			List<OfferConfig> list = result.get(name);
			if (list == null) {
				list = new LinkedList<OfferConfig>();
				result.put(name, list);
			}
			
			list.add(config);
		}
		return result;
	}
	
	private static Set<OfferConfig> extractNames(Set<OfferConfig> set) {
		Set<OfferConfig> result = new HashSet<OfferConfig>();
		for (OfferConfig v : set) {
			result.add(v.copy());
		}
		return result;
	}
	
	// Returns the offer ids of available videos whose files are already cached
	public final Set<String> getPlayableNames() {
		TaskQueue.getInstance().checkThread();
		Set<String> result = new HashSet<String>();
		
		for (OfferConfig video : videos) {
			
			// An offer counts as playable only when it is flagged available and its file is
			// already in the cache.
			if (video.isAvailable() && cache.getVideoFile(video.getDownloadUrl()) != null) {
				result.add(video.getOfferId());
			}
		}
		return result;
	}
	
	public final boolean openVideo(String videoUrl, String skipLabel, boolean opaqueSkip) {
		TaskQueue.getInstance().checkThread();
		
		logger.debug("open video url " + videoUrl);
		
		OfferConfig config = null;
		// Takes the first available config whose download URL matches. The search stops there, so
		// other matches are ignored.
		for (OfferConfig candidate : videos) {
			if (candidate.getDownloadUrl().equals(videoUrl) && candidate.isAvailable()) {
				config = candidate;
				break;
			}
		}
		
		if (config == null) {
			logger.error("video not found");
			return false;
		}
		
		// The video is known but not downloaded yet; this returns false without logging.
		if (cache.getVideoFile(videoUrl) == null) {
			return false;
		}
		
		VideoContainerActivity.Builder builder = new VideoContainerActivity.Builder();
		builder.setSkipLabel(skipLabel);
		builder.setOpaqueSkip(opaqueSkip);
		builder.setFontAwesomePath(cache.getFontAwesomeFile() == null ? "" : cache.getFontAwesomeFile().getAbsolutePath());
		builder.setVideoPath(cache.getVideoFile(videoUrl).getAbsolutePath());
		builder.setOfferConfig(config);
		// Cleared before launching so that the new playback can send its own completion pixel.
		completionFired = false;
		
		Bundle extras = new Bundle();

		try {
			builder.writeTo(extras);
		}
		catch (JSONException e) {
			logger.logThrowable(e);
			return false;
		}
		
		Intent intent = new Intent(context, VideoContainerActivity.class);
		intent.putExtras(extras);

		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		
		return true;
	}
	
	public final void removeVideo(String videoId) {
		TaskQueue.getInstance().checkThread();
		cache.markVideoInvalid(videoId);
	}
	
	public final void firePixel(String url) {
		sendPixel(url, false);
	}
	
	public final void fireCompletionPixel(String url) {
		sendPixel(url, true);
	}
	
	private void sendPixel(final String url, boolean isCompletion) {
		TaskQueue.getInstance().checkThread();
		logger.debug("fireVideoPixel - url: " + url + "isCompletion: " + isCompletion);
		// The duplicate check runs on the calling thread before any network work. The flag stays
		// set even if the request later fails, so a failed completion pixel is not resent.
		if (isCompletion) {
			if (completionFired) {
				logger.warn("ignore completion pixel, fired before");
				return;
			}
			else {
				completionFired = true;
			}
		}
		new SafeThread(new Runnable() {
			@Override
			public void run() {
				try {
					URL myUrl = new URL(url);
					URLConnection conn = myUrl.openConnection();
					// A URL that is not HTTP fails this cast; the catch below logs that like any
					// other failure.
					HttpURLConnection uc = (HttpURLConnection)conn;
					// getResponseCode performs the request. A status outside 200–399 is not logged
					// and is not treated as an error.
					int res = uc.getResponseCode();
					if(res >= 200 && res < 400) {
						logger.debug("Successfully fired pixel to " + url);
					}
				}
				catch (Exception e) {
					logger.debug("Pixel firing failed (url: " + url + ")");
					logger.logThrowable(e);
				}
			}
		}).start();
	}
	
	private static TaskQueue getThreadChecker() {
		return TaskQueue.getInstance();
	}
	
	public interface EndcapCallback {
		/**
		 * Receives the parsed response of the endcap pixel.
		 * 
		 * @param endcapData JSONObject response
		 */
		void onEndcapClick(JSONObject endcapData);
	}
	
	public final void fireEndcapPixel(String endcapPixelUrl, final EndcapCallback callback) {
		TaskQueue.getInstance().checkThread();
		logger.debug("fireEndcapPixel");
		logger.debug("endcapPixelUrl: " + endcapPixelUrl);
		
		// The task calls this wrapper on its background thread, and the wrapper posts the result
		// to the TaskQueue, so the caller's callback runs on the queue thread. If fetching or
		// parsing fails, no callback is made.
		EndcapPixelTask task = new EndcapPixelTask(endcapPixelUrl, new EndcapCallback() {
			@Override
			public void onEndcapClick(final JSONObject endcapData) {
				getThreadChecker().post(new Runnable() {
					@Override
					public void run() {
						callback.onEndcapClick(endcapData);
					}
				});
			}
		});
		new SafeThread(task).start();
	}
	
	
	/**
	 * Nested class for fire endcap pixel asynchronous task
	 */
	static final class EndcapPixelTask implements Runnable {
		
		private String mUrl;
		private EndcapCallback mEndcapCallback;
		private Logger logger = Logger.getRoot().forClass(VideoController.class);
		
		/**
		 * Creates new instance
		 * 
		 * @param url
		 *            String, URL to fire
		 * @param callback
		 *            EndcapCallback, receives the parsed response
		 */
		public EndcapPixelTask(String url, EndcapCallback callback) {
			mUrl = url;
			mEndcapCallback = callback;
		}
		
		/**
		 * The whole response is read one char at a time as UTF-8 and parsed as a single
		 * JSONObject. Network errors and non-JSON bodies are only logged. The reader is closed in
		 * finally on every path.
		 */
		@Override
		public void run() {
			BufferedReader reader = null;
			try {
				URL url = new URL(mUrl);
				InputStream stream = url.openStream();
				reader = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
				StringBuilder builder = new StringBuilder();
				int value = 0;
				while ((value = reader.read()) != -1) {
					builder.append((char)value);
				}
				
				String responseString = builder.toString();
				JSONObject responseJson = new JSONObject(responseString);
				
				mEndcapCallback.onEndcapClick(responseJson);
				
			}
			catch (Exception e) {
				logger.error("Endcap click pixel firing failed");
				logger.logThrowable(e);
			}
			finally {
				if (reader != null) {
					try {
						reader.close();
					}
					catch (IOException e) {
						logger.error(e.getMessage());
						logger.logException(e);
					}
				}
			}
		}
	}
}
