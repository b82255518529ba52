package com.obrorio.android.base;

import android.content.Context;

import com.obrorio.android.BaseObrorioManager;
import com.obrorio.android.CommerceShortcut;
import com.obrorio.android.EventShortcut;
import com.obrorio.android.GameShortcut;
import com.obrorio.android.StateShortcut;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.events.Event;
import com.obrorio.android.rewards.RewardsManager;

import java.util.HashMap;
import java.util.Map;

public class Obrorio {
	/**
	 * Declared before the static fields below and without an initializer, so the instance that
	 * getInstance() builds during class initialization is not reset afterwards.
	 */
	private static BaseObrorioManager instance ;
	
	/**
	 * Lazily creates the shared manager on first use. The static initializers below call this
	 * during class loading, so it already exists before any public method runs.
	 */
	private static BaseObrorioManager getInstance() {
		if(instance == null) {
			instance = new BaseObrorioManager() {
				@Override
				public String getSdkVer() {
					// The reported version gets a "sdk." prefix, so a base version "X" reads
					// "sdk.X".
					return "sdk." + super.getSdkVer();
				}
			};
		}
		return instance;
	}
	
	
	/**
	 * Evaluated at class load, which also forces creation of the manager.
	 */
	public final static String sdkVersion = getInstance().getSdkVer();
	
	/**
	 * Set Application Context, AppId and SID that you pass to Obrorio.
	 * <b>Context</b> is required to store Obrorio's service data and show offers
	 * 
	 * AppId and SID are used to identify your application.
	 * SID stands for "{@code S}ession {@code ID}entifier". 
	 * SID can be changed using Obrorio.setSid() method at any time
	 * 
	 * <br/>
	 * <b>In order to finish Trailpay service use {@link shutdown} method.</b>
	 * <br/>
	 * <br/>
	 * <b>Every call of initApp method (event for the same AppId/SID/Context ) MUST be balanced by shutdown call!</b>
	 * 
	 * <br/>
	 * <b>Make sure to get your own appId from Obrorio and use it.</b>
	 * 
	 * @param ctx Application Context
	 * @param appId your appId that you should have received from Obrorio
	 * @param sid Session Identifier
	 */
	public static void initApp(Context ctx, String appId, String sid) {
		getInstance().initApp(ctx, appId, sid);
	}

	/**
	 * Set Application Context, AppId and SID that you pass to Obrorio.
	 * <b>Context</b> is required to store Obrorio's service data and show offers
	 * 
	 * AppId is used to identify your application. 
	 * 
	 * This is variant of {@link initApp} and doesn't use SID
	 * 
	 * <br/>
	 * <b>In order to finish Trailpay service use {@link shutdown} method.</b>
	 * <br/>
	 * <br/>
	 * <b>Every call of initApp method (event for the same AppId/SID/Context ) MUST be balanced by shutdown call!</b>
	 * <br/>
	 * <b>Make sure to get your own appId from Obrorio and use it.</b>
	 * 
	 * @param ctx Application Context
	 * @param appId your appId that you should have received from Obrorio
	 */
	public static void initApp(Context ctx, String appId) {
		getInstance().initApp(ctx, appId);
	}
	
	/**
	 * Set new SID for already initialized Obrorio
	 * 
	 * 
	 * @param sid Session Identifier
	 */
	public static void setSid(String sid) {
		getInstance().setSid(sid);
	}
	
	/**
	 * 
	 * @return previously set SID
	 */
	public static String getSid() {
		return getInstance().getSid();
	}
	
	/**
	 * Obrorio {@code game} shortcut
	 */
	public static GameShortcut game = new GameShortcut(getInstance());
	
	/**
	 * Obrorio {@code commerce} shortcut
	 */
	public static CommerceShortcut commerce = new CommerceShortcut(getInstance());
	
	/**
	 * Obrorio {@code event} shortcut
	 */
	public static EventShortcut event = new EventShortcut(getInstance());
	
	/**
	 * Obrorio {@code state} shortcut
	 */
	public static StateShortcut state = new StateShortcut(getInstance());
	
	/**
	 * Simple callback for rewards feature
	 */
	public interface RewardsListener {
		
		/**
		 * Called when one or more rewards are available
		 */
		public void onRewardAvailable();
		
		/**
		 * Reward notification, called for each reward
		 * @param currency
		 * @param amount
		 */
		public void onReward(String currency, int amount);
		
	}
	
	/**
	 * Creates ObrorioEvent which you can use for gathering statistics of your application
	 * 
	 * info can be used to store any useful information related to this event. (SKU, purchaseId, etc)
	 * 
	 * @param event event's name
	 * @param info additional data for this event
	 * @return event instance through which you can retrieve statistics or show offers
	 */
	public static ObrorioEvent createEvent(String event, Map<String,Object> info) {
		// Only entries that pass the checks below reach the event. A null info map yields an empty
		// copy.
		Map<String,Object> copy = new HashMap<String,Object>();
		if(info != null) {
			for(Map.Entry<String, Object> e : info.entrySet()) {
				Object val = e.getValue();
				if (val == null) {
					// A single bad entry aborts the whole call, so no event is created.
					throw new IllegalArgumentException(e.getKey() + " refernces to NULL");
				} else if (
						! ((val instanceof String) || (val instanceof Integer) || (val instanceof Double) || 
						(val instanceof Boolean) || (val instanceof Float) || (val instanceof Long))
					) {
					// Only String, Integer, Double, Boolean, Float and Long values are accepted.
					// Short, Byte, nested maps and lists are rejected.
					throw new IllegalArgumentException(
							e.getKey() + " references to an instance of " + 
							val.getClass().getName() + " class which is not supported." + 
							" Supported classes are: String, Double, Float, Integer, Long, and Boolean."
				    );
				}  
				
				copy.put(e.getKey(), e.getValue());
			}
		}
		
		return getInstance().createEvent(event, copy);
	}
	
	/**
	 * Set rewards listener 
	 * @param listener
	 */
	public static void setRewardsListener(final RewardsListener listener) {
		// Adapts the public listener to the RewardsManager interface. A null listener is accepted
		// here, but any later callback would throw NullPointerException.
		getInstance().setRewardsListener(new RewardsManager.RewardsListener() {
			@Override
			public void onRewardAvailable() {
				listener.onRewardAvailable();
			}
			
			@Override
			public void onReward(String currency, int amount) {
				listener.onReward(currency, amount);
			}
		});
	}
	
	/**
	 * 
	 * @return {@code true} if there are unprocessed rewards
	 * @return {@code false} otherwise 
	 */
	public static boolean hasRewards() {
		return getInstance().hasRewards();
	}
	
	/**
	 * Iterate rewards and notify subscribed listeners through {@link RewardsListener#onReward} 
	 */
	public static void showRewards() {
		getInstance().showRewards();
	}
	
	/**
	 * Interface related to {@link ObrorioEvent}
	 */
	public interface EventListener {
		
		/**
		 * Called after {@link ObrorioEvent#show} but before any other actions. <br/>
		 * e.g. it's perfect place to block current user actions in application and/or prevent unnecessary buffering etc
		 * 
		 * @param eventName
		 * @return {@code true} to allow show offers
         * @return {@code false} to forbid show offers
		 */
		boolean shouldOpen(String eventName);

		/**
		 * Called after {@link ObrorioEvent#show} when no offers available
		 * @param eventName
		 */
		void onUnavailable(String eventName);

		/**
		 * Called when offers wall is closed. <br/>
		 * Good place to remove blocked actions (which were blocked in {@link EventListener#shouldOpen} callback)
		 * @param eventName
		 */
		void onClosed(String eventName);
	}
	
	/**
	 * Simple callback which allows your application to block current actions when offers wall is opened. 
	 * @param listener eventListener instance 
	 */
	public static void setEventListener(final EventListener listener) {
		// Adapts the public listener to Event.EventListener. A null listener fails only when a
		// callback fires.
		getInstance().setEventListener(new Event.EventListener() {
			public boolean shouldOpen(String eventName) {
				return listener.shouldOpen(eventName);
			}

			public void onClosed(String eventName) {
				listener.onClosed(eventName);

			}

			public void onUnavailable(String eventName) {
				listener.onUnavailable(eventName);
			}
		});
	}
	
	/**
	 * Should be called after your work with Obrorio is finished.
	 * If you want to completely purge Obrorio; removeData shold be {@code true}
	 * 
	 * @param removeData if true, remove all data associated with app_id
	 */
	public static void shutdown(boolean removeData) {
		getInstance().shutdown(removeData);
	}
}
