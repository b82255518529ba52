/*
 * Passes UI controller calls on to a wrapped controller. Until one is set, each call is kept as a
 * Runnable and replayed in arrival order by setDecorated. One shared instance comes from
 * getInstance. Video calls go through an inner VideoController that applies the same
 * queue-or-forward rule to the wrapped controller's own video controller, so callers can use the
 * controller before the real one exists.
 */
package com.obrorio.android.views;

import android.app.Activity;

import com.obrorio.android.internal.UiController;
import com.obrorio.android.video.VideoManager;

import java.util.ArrayList;

import org.json.JSONObject;

public class UiControllerBufferedDecorator implements UiController {
	private UiController decorated;
	// calls made before a decorated controller is set; replayed in setDecorated
	private ArrayList<Runnable> queue = new ArrayList<Runnable>();
	
	/**
	 * The field is assigned before the replay because each queued Runnable reads decorated only
	 * when it runs. The queue is cleared afterwards. From then on, calls made with a controller
	 * set skip the queue.
	 */
	public synchronized void setDecorated(UiController decorated) {
		this.decorated = decorated;
		for (Runnable task : queue) {
			task.run();
		}
		queue.clear();
	}

	@Override
	public synchronized void onSdkActivityCreated(
			final Class<? extends Activity> activityClass) {
		// Each method follows the same rule. For example, calls to onSdkActivityCreated and then
		// addStateChangeListener made before setDecorated leave two tasks in the queue, and
		// setDecorated runs them in that same order.
		if (decorated == null) {
			queue.add(new Runnable() {
				
				@Override
				public void run() {
					decorated.onSdkActivityCreated(activityClass);
				}
			});
		} else {
			decorated.onSdkActivityCreated(activityClass);
		}
	}

	@Override
	public synchronized void onSdkActivityDestroyed(
			final Class<? extends Activity> activityClass) {
		if (decorated == null) {
			queue.add(new Runnable() {
				
				@Override
				public void run() {
					decorated.onSdkActivityDestroyed(activityClass);
				}
			});
		} else {
			decorated.onSdkActivityDestroyed(activityClass);
		}
	}

	private static UiControllerBufferedDecorator instance;
	/**
	 * The instance is created on the first call. Every later call returns that same object, so
	 * buffered calls and setDecorated share one queue.
	 */
	public static UiControllerBufferedDecorator getInstance() {
		if (instance == null) {
			instance = new UiControllerBufferedDecorator();
		}
		
		return instance;
	}

	@Override
	public void addStateChangeListener(final OnActivityStateChangeListener listener) {
		if (decorated == null) {
			queue.add(new Runnable() {
				
				@Override
				public void run() {
					decorated.addStateChangeListener(listener);
				}
			});
		} else {
			decorated.addStateChangeListener(listener);
		}
	}

	@Override
	public void addRewardIssuedListener(final OnRewardReceivedListener listener) {
		if (decorated == null) {
			queue.add(new Runnable() {
				
				@Override
				public void run() {
					decorated.addRewardIssuedListener(listener);
				}
			});
		} else {
			decorated.addRewardIssuedListener(listener);
		}
	}

	@Override
	public void onWebViewRewardReceived(final JSONObject parsed) {
		if (decorated == null) {
			queue.add(new Runnable() {
				
				@Override
				public void run() {
					decorated.onWebViewRewardReceived(parsed);
				}
			});
		} else {
			decorated.onWebViewRewardReceived(parsed);
		}		
	}
	
	/**
	 * getVideoController returns this one wrapper from construction onward, even while decorated
	 * is still null. This lets video calls be buffered like the others.
	 */
	private VideoController decoratedVideoController = new VideoControllerDecorator();
	
	class VideoControllerDecorator implements VideoController {

		@Override
		public void fireEndcapPixel(final String url, final VideoManager.FirePixelCallback callback) {
			if (decorated == null) {
				queue.add(new Runnable() {
					
					@Override
					public void run() {
						// getVideoController is called on the wrapped controller only when the
						// task runs. The video controller used is the one the wrapped controller
						// returns at replay time, not at queue time.
						decorated.getVideoController().fireEndcapPixel(url, callback);
					}
				});
			} else {
				decorated.getVideoController().fireEndcapPixel(url, callback);
			}
		}

		@Override
		public void fireVideoPixel(final String url) {
			if (decorated == null) {
				queue.add(new Runnable() {
					
					@Override
					public void run() {
						decorated.getVideoController().fireVideoPixel(url);
					}
				});
			} else {
				decorated.getVideoController().fireVideoPixel(url);
			}
		}

		@Override
		public void fireCompletionPixel(final String url) {
			if (decorated == null) {
				queue.add(new Runnable() {
					
					@Override
					public void run() {
						decorated.getVideoController().fireCompletionPixel(url);
					}
				});
			} else {
				decorated.getVideoController().fireCompletionPixel(url);
			}
		}

		@Override
		public void playVideo(final String videoDownloadUrl,
				final String vic, final boolean shouldFireImpressionOnOstart) {
			// All three arguments are final so the anonymous Runnable can capture them for the
			// later replay.
			if (decorated == null) {
				queue.add(new Runnable() {
					
					@Override
					public void run() {
						decorated.getVideoController().playVideo(videoDownloadUrl, vic, shouldFireImpressionOnOstart);
					}
				});
			} else {
				decorated.getVideoController().playVideo(videoDownloadUrl, vic, shouldFireImpressionOnOstart);
			}
		}

		@Override
		public void markVideoAsInvalid(final String videoDownloadUrl) {
			if (decorated == null) {
				queue.add(new Runnable() {
					
					@Override
					public void run() {
						decorated.getVideoController().markVideoAsInvalid(videoDownloadUrl);
					}
				});
			} else {
				decorated.getVideoController().markVideoAsInvalid(videoDownloadUrl);
			}
		}
	}

	@Override
	public VideoController getVideoController() {
		return decoratedVideoController;
	}
}
