/*
 * Finds the AdColony SDK by reflection and calls its static methods, so the program builds and
 * runs without the SDK. The constructor looks up every required class and method in a fixed order
 * and publishes adColonyClass only after all of them are found. Each public method checks that
 * flag, calls the stored Method with a null receiver, and logs reflective failures instead of
 * throwing. The two listener methods build dynamic proxies that implement the SDK listener
 * interfaces and forward calls to this package's wrapper interfaces. AdColonyManager creates one
 * instance and calls configure and the listener methods from the main thread.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * Ad Colony static wrapper. It looks up the AdColony classes and methods in
 * use by reflection.
 * 
 */
class AdColonyStaticWrapper {

	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	/*
	 * AdColony classes
	 */
	private volatile Class adColonyClass = null;
	/**
	 * The package-private fields below are read by AdColonyV4VCAdWrapper after it checks
	 * isAdColonySdkInstalled.
	 */
	private volatile Class adColonyV4VCListenerClass = null;
	private volatile Class adColonyV4VCRewardClass = null;
	volatile Class adColonyV4VCAdClass = null;
	volatile Class adColonyInterstitialAdClass = null;
	volatile Class adColonyAdListenerClass = null;
	volatile Class adColonyAdAvailabilityListenerClass = null;

	/*
	 * Methods
	 */
	private volatile Method configureMethod = null;
	private volatile Method pauseMethod = null;
	private volatile Method resumeMethod = null;
	private volatile Method addV4VCListenerMethod = null;
	private volatile Method addAdAvailabilityListenerMethod = null;
	private volatile Method statusForZoneMethod = null;
	private volatile Method setCustomIDMethod = null;

	/*
	 * Reward Methods
	 */
	private volatile Method rewardSuccessMethod = null;
	private volatile Method rewardNameMethod = null;
	private volatile Method rewardAmountMethod = null;

	/*
	 * Ad Methods
	 */
	volatile Method adWithConfirmationDialogMethod = null;
	volatile Method adWithResultsDialogMethod = null;
	volatile Method adShowMethod = null;
	volatile Method adWithListener = null;

	/**
	 * Any missing class or method ends the constructor early, leaving the SDK reported as not
	 * installed, although the fields filled before the failure keep their values.
	 */
	public AdColonyStaticWrapper() {
		logger.d("init");

		// This local shadows the field, so the field stays null until every lookup below has
		// passed.
		Class adColonyClass = null;

		try {
			adColonyClass = Class.forName("com.jirbo.adcolony.AdColony");
		} catch (ClassNotFoundException e) {
			// No AdColony
			logger.d("adcolony not found");
			return;
		}

		try {
			adColonyV4VCListenerClass = Class
					.forName("com.jirbo.adcolony.AdColonyV4VCListener");
		} catch (ClassNotFoundException e) {
			// No AdColony
			logger.d("adColonyV4VCListenerClass not found");
			return;
		}

		try {
			adColonyV4VCRewardClass = Class
					.forName("com.jirbo.adcolony.AdColonyV4VCReward");
		} catch (ClassNotFoundException e) {
			// No AdColony
			logger.d("adColonyV4VCListenerClass not found");
			return;
		}

		try {
			adColonyV4VCAdClass = Class
					.forName("com.jirbo.adcolony.AdColonyV4VCAd");
		} catch (ClassNotFoundException e1) {
			// No AdColony
			logger.d("adColonyV4VCAdClass not found");
			return;
		}

		try {
			adColonyInterstitialAdClass = Class
					.forName("com.jirbo.adcolony.AdColonyInterstitialAd");
		} catch (ClassNotFoundException e1) {
			// No AdColony
			logger.d("adColonyVideoAdClass not found");
			return;
		}

		try {
			adColonyAdListenerClass = Class
					.forName("com.jirbo.adcolony.AdColonyAdListener");
		} catch (ClassNotFoundException e1) {
			// No AdColony
			logger.d("adColonyAdListenerClass not found");
			return;
		}

		try {
			adColonyAdAvailabilityListenerClass = Class
					.forName("com.jirbo.adcolony.AdColonyAdAvailabilityListener");
		} catch (ClassNotFoundException e1) {
			// No AdColony
			logger.d("adColonyAdAvailabilityListenerClass not found");
			return;
		}

		// The SDK's varargs zone list is looked up as String[], because reflection sees a varargs
		// parameter as an array.
		try {
			configureMethod = adColonyClass.getMethod("configure",
					Activity.class, String.class, String.class,
					String[].class);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("configure method not found");
			return;
		}

		try {
			pauseMethod = adColonyClass.getMethod("pause");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("pause method not found");
			return;
		}

		try {
			resumeMethod = adColonyClass
					.getMethod("resume", Activity.class);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("resume method not found");
			return;
		}

		try {
			// The parameter types come from the classes loaded above, so the listener classes must
			// be found before these method lookups.
			addV4VCListenerMethod = adColonyClass
					.getMethod("addV4VCListener",
							adColonyV4VCListenerClass);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("addV4VCListenerMethod method not found");
			return;
		}

		try {
			addAdAvailabilityListenerMethod = adColonyClass
					.getMethod("addAdAvailabilityListener",
							adColonyAdAvailabilityListenerClass);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("addAdAvailabilityListener method not found");
			return;
		}

		try {
			statusForZoneMethod = adColonyClass.getMethod(
					"statusForZone", String.class);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("statusForZoneMethod method not found");
			return;
		}

		try {
			setCustomIDMethod = adColonyClass.getMethod("setCustomID",
					String.class);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("setCustomIDMethod method not found");
			return;
		}

		try {
			rewardSuccessMethod = adColonyV4VCRewardClass
					.getMethod("success");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("success (rewards) method not found");
			return;
		}

		try {
			rewardNameMethod = adColonyV4VCRewardClass
					.getMethod("name");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("name (rewards) method not found");
			return;
		}

		try {
			rewardAmountMethod = adColonyV4VCRewardClass
					.getMethod("amount");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("amount (rewards) method not found");
			return;
		}

		try {
			adWithConfirmationDialogMethod = adColonyV4VCAdClass
					.getMethod("withConfirmationDialog");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("withConfirmationDialog (ad) method not found");
			return;
		}

		try {
			adWithResultsDialogMethod = adColonyV4VCAdClass
					.getMethod("withResultsDialog");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("withResultsDialog (ad) method not found");
			return;
		}

		try {
			adShowMethod = adColonyV4VCAdClass.getMethod("show");
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("show (ad) method not found");
			return;
		}

		try {
			adWithListener = adColonyV4VCAdClass.getMethod("withListener",
					adColonyAdListenerClass);
		} catch (NoSuchMethodException e) {
			// No AdColony
			logger.d("withListener (ad, base) method not found");
			return;
		}

		// Assigning the field last is what makes isAdColonySdkInstalled true; moving this earlier
		// would report an SDK with missing methods as installed.
		this.adColonyClass = adColonyClass;
	}

	/**
	 * Configure AdColony sdk. Also see {@link com.jirbo.adcolony.AdColony
	 * #configure (android.app.Activity, String, String, String...)}.
	 * 
	 * @param context
	 * @param clientOptions
	 * @param appId
	 * @param zoneIds
	 */
	public void configure(Activity context, String clientOptions, String appId,
			String... zoneIds) {
		logger.d("configure");
		// A null context throws NullPointerException here, before the installed check runs.
		logger.v("context", context.getLocalClassName());
		logger.v("clientOptions", clientOptions);
		logger.v("appId", appId);
		logger.v("zoneIds", Arrays.toString(zoneIds));

		if (isAdColonySdkInstalled()) {
			try {
				// The receiver is null because configure is static. zoneIds goes in as one element
				// of invoke's argument array and matches the String[] parameter; passing the array
				// as invoke's only argument would spread it instead.
				configureMethod.invoke(null, context, clientOptions, appId,
						zoneIds);
			} catch (IllegalAccessException e) {
				// Failures are logged and swallowed, so the caller cannot tell that configuration
				// failed.
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}

	/**
	 * Notification that the host activity is paused.
	 * {@link com.jirbo.adcolony.AdColony#pause()}
	 */
	public void pause() {
		logger.d("pause");

		if (isAdColonySdkInstalled()) {
			try {
				// pause takes no arguments, so invoke gets only the null static receiver.
				pauseMethod.invoke(null);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}

	/**
	 * Notification that the host activity is resumed.
	 * {@link com.jirbo.adcolony.AdColony#resume(android.app.Activity)}
	 * 
	 * @param context
	 */
	public void resume(Activity context) {
		logger.d("resume");
		logger.v("context", context.getLocalClassName());
		if (isAdColonySdkInstalled()) {
			try {
				// The activity is passed straight through; like configure, this wrapper keeps no
				// reference to it.
				resumeMethod.invoke(null, context);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}

	/**
	 * Add a listener for video reward events {@link com.jirbo.adcolony.AdColony
	 * #addV4VCListener(AdColonyV4VCListener)}.
	 * 
	 * @param listener
	 */
	public void addV4VCListener(final AdColonyRewardsListenerWrapper listener) {
		logger.d("addV4VCListener");

		if (isAdColonySdkInstalled()) {
			try {
				// The proxy is defined with the SDK interface's own class loader, so the interface
				// it implements is the one the SDK checks against when the listener is registered.
				Object instance = Proxy.newProxyInstance(
						adColonyV4VCListenerClass.getClassLoader(),
						new Class[] { adColonyV4VCListenerClass },
						new InvocationHandler() {

							@Override
							public Object invoke(Object proxy, Method method,
									Object[] args) throws Throwable {

								// Only the reward callback is handled; any other call on the proxy
								// does nothing and returns null.
								if (method.getName().equals(
										"onAdColonyV4VCReward")) {
									// Retrieve reward name and amount from the reward object

									Boolean success = (Boolean) rewardSuccessMethod
											.invoke(args[0]);

									// A reward whose success is false is dropped, so the wrapper
									// listener only hears about successful rewards. For example,
									// success true, name "coins" and amount 5 becomes
									// onReward("coins", 5).
									if (success) {
										String name = (String) rewardNameMethod
												.invoke(args[0]);
										Integer amount = (Integer) rewardAmountMethod
												.invoke(args[0]);
										// This call runs on whatever thread the SDK uses for
										// callbacks; AdColonyManager's listener posts the work to
										// the Obrorio thread itself.
										listener.onReward(name, amount);
									}
								}

								return null;
							}
						});

				// Registration goes through the static addV4VCListener, so every call adds another
				// proxy instead of replacing the earlier one.
				addV4VCListenerMethod.invoke(null, instance);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}

	/**
	 * Add a listener for receiving AdColony's zone status messages. See
	 * {@link com.jirbo.adcolony.AdColony#addAdAvailabilityListener(
	 * AdColonyAdAvailabilityListener)} for details.
	 * 
	 * @param listener
	 */
	public void addAdAvailabilityListener(
			final AdColonyAdAvailabilityListenerWrapper listener) {
		logger.d("addAdAvailabilityListener");

		if (isAdColonySdkInstalled()) {
			try {
				Object instance = Proxy.newProxyInstance(
						adColonyAdAvailabilityListenerClass.getClassLoader(),
						new Class[] { adColonyAdAvailabilityListenerClass },
						new InvocationHandler() {

							@Override
							public Object invoke(Object proxy, Method method,
									Object[] args) throws Throwable {

								if (method.getName().equals(
										"onAdColonyAdAvailabilityChange")) {
									// The SDK passes availability first and the zone id second.
									// The Boolean is unboxed when passed on, so a null here would
									// throw.
									Boolean isAvailable = (Boolean) args[0];
									String zoneId = (String) args[1];

									// This is called on the SDK's callback thread. AdColonyManager
									// reposts it to the Obrorio thread before it changes its
									// availability sets.
									listener.onAdColonyAdAvailabilityChange(
											isAvailable, zoneId);
								}

								return null;
							}
						});

				// As with the reward listener, each call registers one more proxy.
				addAdAvailabilityListenerMethod.invoke(null, instance);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}

	/**
	 * Return the status of a specific zone. See {@link com.jirbo.adcolony.
	 * AdColony# statusForZone(String)} for details.
	 * 
	 * @param zoneId
	 * @return the zone status, or "proxy_err" if it could not be retrieved.
	 */
	public String statusForZone(String zoneId) {
		logger.d("statusForZone");
		logger.v("zoneId", zoneId);

		if (isAdColonySdkInstalled()) {
			try {
				// The SDK's status string is returned unchanged. "proxy_err" covers both a
				// reflective failure and a missing SDK, so callers cannot tell these cases apart.
				return (String) statusForZoneMethod.invoke(null, zoneId);
			} catch (IllegalAccessException e) {
				logger.e(e);
				return "proxy_err";
			} catch (InvocationTargetException e) {
				logger.e(e);
				return "proxy_err";
			}
		} else {
			logger.e("not installed");
			return "proxy_err";
		}
	}

	/**
	 * Check if AdColony sdk jar can be found in java classpath.
	 * 
	 * @return true if all required AdColony classes and methods were found.
	 */
	public boolean isAdColonySdkInstalled() {
		return adColonyClass != null;
	}

	/**
	 * Wrapper for {@link com.jirbo.adcolony.AdColony#setCustomID(String)}.
	 * 
	 * @param customId
	 */
	public void setCustomId(String customId) {
		logger.d("setCustomId");
		logger.v("customId", customId);

		if (isAdColonySdkInstalled()) {
			try {
				// The id is passed as given, null included; AdColonyManager only calls this when
				// its custom id is non-null, and before configure.
				setCustomIDMethod.invoke(null, customId);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		} else {
			logger.e("not installed");
		}
	}
}
