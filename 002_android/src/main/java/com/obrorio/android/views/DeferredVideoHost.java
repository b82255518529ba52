/*
 * Acts as a NativeBridge before the real one is available. Each call made while no target is set
 * is saved as a Runnable, and setTarget replays these in call order against the new target. Once a
 * target is set, calls pass straight through. The JS callbacks returned by getJsCallbacks follow
 * the same rule and forward to the target's own callbacks. Queueing, replay and forwarding all
 * hold this instance's lock, so they cannot interleave.
 */
package com.obrorio.android.views;

import android.app.Activity;

import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.video.VideoController;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DeferredVideoHost implements NativeBridge {
	private static DeferredVideoHost instance;
	
	private NativeBridge target;
	/**
	 * Holds deferred calls in the order they were made; they are replayed once and then discarded.
	 */
	private ArrayList<Runnable> pending = new ArrayList<Runnable>();
	
	private NativeBridge.JsCallbacks bridge = new VideoBridge();
	
	/**
	 * Replay runs while holding the lock, so a call from another thread waits until all queued
	 * actions have reached the new target and stays in order after them.
	 */
	public synchronized void setTarget(NativeBridge target) {
		this.target = target;
		
		for (Runnable action : pending) {
			action.run();
		}
		
		// Cleared after replay so that no deferred call runs twice.
		pending.clear();
	}
	
	@Override
	public synchronized void registerClass(final Class<?> cls) {
		// Each queued Runnable reads target only when it runs, which is after setTarget has
		// assigned it.
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.registerClass(cls);
				}
			});
		}
		else {
			target.registerClass(cls);
		}
	}
	
	@Override
	public synchronized void setActivity(final Activity activity) {
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.setActivity(activity);
				}
			});
		}
		else {
			target.setActivity(activity);
		}
	}
	
	public static DeferredVideoHost getInstance() {
		// The shared host is created lazily on the first call and returned on every later call.
		if (instance == null) {
			instance = new DeferredVideoHost();
		}
		
		return instance;
	}
	
	/**
	 * Locks the outer DeferredVideoHost rather than itself, so video calls are queued and replayed
	 * in one order with the bridge calls above.
	 */
	final class VideoBridge implements NativeBridge.JsCallbacks {
		
		@Override
		public void firePixel(final String url) { synchronized (DeferredVideoHost.this) {
			if (target == null) {
				pending.add(new Runnable() {
					@Override
					public void run() {
						// The target's JS callbacks are looked up at replay time, not when the
						// call is queued.
						target.getJsCallbacks().firePixel(url);
					}
				});
			}
			else {
				target.getJsCallbacks().firePixel(url);
			}
		} }
		
		/**
		 * The callback is passed through unchanged, so any thread hand-off is left to the target.
		 */
		public void fireEndcapPixel(final String url, final VideoController.EndcapCallback callback) { synchronized (DeferredVideoHost.this) {
			if (target == null) {
				pending.add(new Runnable() {
					@Override
					public void run() {
						target.getJsCallbacks().fireEndcapPixel(url, callback);
					}
				});
			}
			else {
				target.getJsCallbacks().fireEndcapPixel(url, callback);
			}
		} }
		
		@Override
		public void openVideo(final String videoUrl, final String skipLabel, final boolean opaqueSkip) { synchronized (DeferredVideoHost.this) {
			if (target == null) {
				pending.add(new Runnable() {
					@Override
					public void run() {
						target.getJsCallbacks().openVideo(videoUrl, skipLabel, opaqueSkip);
					}
				});
			}
			else {
				target.getJsCallbacks().openVideo(videoUrl, skipLabel, opaqueSkip);
			}
		} }
		
		@Override
		public void fireCompletionPixel(final String url) { synchronized (DeferredVideoHost.this) {
			if (target == null) {
				pending.add(new Runnable() {
					@Override
					public void run() {
						target.getJsCallbacks().fireCompletionPixel(url);
					}
				});
			}
			else {
				target.getJsCallbacks().fireCompletionPixel(url);
			}
		} }
		
		@Override
		public void removeVideo(final String videoUrl) { synchronized (DeferredVideoHost.this) {
			if (target == null) {
				pending.add(new Runnable() {
					@Override
					public void run() {
						target.getJsCallbacks().removeVideo(videoUrl);
					}
				});
			}
			else {
				target.getJsCallbacks().removeVideo(videoUrl);
			}
		} }
		
	}
	
	@Override
	public synchronized void addListener(final NativeBridge.ActivityListener listener) {
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.addListener(listener);
				}
			});
		}
		else {
			target.addListener(listener);
		}
	}
	
	@Override
	public synchronized void removeListener(final NativeBridge.ActivityListener listener) {
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.removeListener(listener);
				}
			});
		}
		else {
			target.removeListener(listener);
		}
	}
	
	@Override
	public synchronized void addJsonHandler(final NativeBridge.JsonHandler handler) {
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.addJsonHandler(handler);
				}
			});
		}
		else {
			target.addJsonHandler(handler);
		}
	}
	
	@Override
	public synchronized void sendJson(final JSONObject json) {
		if (target == null) {
			pending.add(new Runnable() {
				@Override
				public void run() {
					target.sendJson(json);
				}
			});
		}
		else {
			target.sendJson(json);
		}
	}

	@Override
	public NativeBridge.JsCallbacks getJsCallbacks() {
		return bridge;
	}
	
}
