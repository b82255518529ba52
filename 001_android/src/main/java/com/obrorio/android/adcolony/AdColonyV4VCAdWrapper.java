/*
 * Creates and drives an AdColony V4VC ad only through reflection, using the constructor and Method
 * and Class handles that AdColonyStaticWrapper holds. The constructor builds the ad for a zone and
 * can chain the confirmation and results dialog settings onto it. withListener wraps an
 * AdColonyAdListenerWrapper in a dynamic proxy of the SDK's listener interface and registers it.
 * show then plays the ad. Every later step depends on adObj, which is set only when the SDK is
 * installed, so without it those calls just log an error.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.logger.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Ad Colony Video Ad wrapper.
 * 
 */
class AdColonyV4VCAdWrapper {

	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	/**
	 * These fields are assigned only in the constructor. They are volatile so that show and
	 * withListener, called on another thread, see the values the constructor wrote.
	 */
	private volatile Object adObj;
	private volatile Method showMethod;
	private volatile Class adColonyAdListenerClass;
	private volatile Method adWithListener;

	public AdColonyV4VCAdWrapper(AdColonyStaticWrapper wrapper, String zoneId, boolean dialogBefore, boolean dialogAfter) {
		logger.d("init");
		logger.v("zoneId", zoneId);
		logger.v("dialogBefore", dialogBefore);
		logger.v("dialogAfter", dialogAfter);

		// Stays null if the SDK is missing or the constructor call fails. show and withListener
		// then only log.
		Object adObj = null;

		// When the SDK is missing, none of the Method or Class fields are assigned, so the null
		// adObj is the only guard the other methods need.
		if (wrapper.isAdColonySdkInstalled()) {
			try {
				adObj = wrapper.adColonyV4VCAdClass.getConstructor(
						String.class).newInstance(zoneId);
				// The handles are copied before the dialog calls. If a dialog call throws, these
				// fields are still set and adObj is still non-null, so show and withListener still
				// work on the ad as configured so far.
				this.showMethod = wrapper.adShowMethod;
				adColonyAdListenerClass = wrapper.adColonyAdListenerClass;
				this.adWithListener = wrapper.adWithListener;

				if (dialogBefore) {
					// The with* calls return the ad object, so the result is reassigned to keep
					// the chain. If a later call throws, the last returned object is still kept.
					adObj = wrapper.adWithConfirmationDialogMethod.invoke(adObj);
				}

				if (dialogAfter) {
					adObj = wrapper.adWithResultsDialogMethod.invoke(adObj);
				}

			} catch (InstantiationException e) {
				// Reflection failures are printed rather than sent to the logger, and construction
				// goes on to store whatever adObj holds.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			this.adObj = adObj;
		} else {
			logger.v("not installed");
		}
	}

	/**
	 * See {@link com.jirbo.adcolony.AdColonyV4VCAd#show()} for details.
	 */
	public void show() {
		logger.d("show");
		if (adObj == null) {
			logger.e("not initialized");
		} else {
			try {
				// An exception thrown inside the SDK's show arrives wrapped in
				// InvocationTargetException. It is logged and not rethrown.
				showMethod.invoke(adObj);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		}
	}

	/**
	 * Add an {@link AdColonyAdListenerWrapper} wrapper for AdColony.
	 * @param listener
	 * @return this instance.
	 */
	public AdColonyV4VCAdWrapper withListener(final AdColonyAdListenerWrapper listener) {
		logger.d("withListener");

		if (adObj == null) {
			logger.e("not initialized");
		} else {
			// Each call builds a new proxy. The proxy implements only the SDK listener interface
			// and is defined in that interface's class loader.
			Object instance = Proxy.newProxyInstance(
					adColonyAdListenerClass.getClassLoader(),
					new Class[] { adColonyAdListenerClass },
					new InvocationHandler() {

						// Calls are told apart by method name alone. Any other method of the
						// interface does nothing and returns null.
						@Override
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable {

							// Both callbacks hand over this wrapper, not the SDK ad object.
							if (method.getName().equals("onAdColonyAdStarted")) {
								listener.onAdColonyAdStarted(AdColonyV4VCAdWrapper.this);
							} else if (method
									.getName()
									.equals("onAdColonyAdAttemptFinished")) {
								listener.onAdColonyAdAttemptFinished(AdColonyV4VCAdWrapper.this);
							}

							return null;
						}
					});

			try {
				// The proxy is registered on the current ad object. This must happen before show
				// to receive the attempt-finished callback.
				adWithListener.invoke(adObj, instance);
			} catch (IllegalAccessException e) {
				logger.e(e);
			} catch (InvocationTargetException e) {
				logger.e(e);
			}
		}

		// Returns this for chaining even when the ad was never built.
		return this;
	}
}
