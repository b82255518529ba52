/*
 * Wraps one rewarded video ad from the AdColony SDK, using only the classes and methods an
 * AdColonyReflector has already resolved. The constructor builds the ad for a zone and applies the
 * optional dialogs. withListener attaches a proxy listener that passes start and finish events to
 * an AdEventForwarder, and show plays the ad. In fire, the manager makes one instance per call on
 * the main thread and uses it in that order: construct, withListener, show. Failed reflective
 * calls are logged, not thrown.
 */
package com.obrorio.android.adcolony;

import com.obrorio.android.logging.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class AdColonyAdShower {

    private volatile Class adClass;
    private volatile Object adInstance;
    private volatile Method showMethod;
    private volatile Method withListenerMethod;
    private Logger log = Logger.getRoot().forObject(this);

    public AdColonyAdShower(AdColonyReflector sdk, String zoneId, boolean confirmation, boolean results) {
        this.log.debug("init");
        this.log.logValue("zoneId", zoneId);
        this.log.logValue("dialogBefore", Boolean.valueOf(confirmation));
        this.log.logValue("dialogAfter", Boolean.valueOf(results));
        Object adInstance = null;
        if (sdk.isInstalled()) {
            try {
                // The ad is built through its public constructor that takes the zone id as its one
                // String argument.
                Constructor c = sdk.v4vcAdClass.getConstructor(new Class[] { String.class });
                adInstance = c.newInstance(new Object[] { zoneId });

                this.showMethod = sdk.showMethod;
                this.adClass = sdk.adListenerClass;
                this.withListenerMethod = sdk.withListenerMethod;

                if (confirmation) {
                    // Each dialog call's return value replaces adInstance, so the object the SDK
                    // hands back is the one later shown.
                    adInstance = sdk.withConfirmationDialogMethod.invoke(adInstance);
                }

                if (results) {
                    adInstance = sdk.withResultsDialogMethod.invoke(adInstance);
                }
            } catch (InstantiationException e) {
                this.log.error(e.getMessage());
                this.log.logException(e);
            } catch (IllegalAccessException e) {
                this.log.error(e.getMessage());
                this.log.logException(e);
            } catch (InvocationTargetException e) {
                this.log.error(e.getMessage());
                this.log.logException(e);
            } catch (NoSuchMethodException e) {
                this.log.error(e.getMessage());
                this.log.logException(e);
            }
            // This is assigned even after a caught failure. A failed constructor lookup or call
            // leaves it null, and show and withListener then refuse. A failed dialog call keeps
            // the ad built so far.
            this.adInstance = adInstance;
        } else {
            this.log.verbose("not installed");
        }
    }

    /**
     * Shows initialized ad.
     */
    public void show() {
        this.log.debug("show");
        if (this.adInstance == null) {
            this.log.error("not initialized");
            return;
        }

        try {
            // show takes no arguments. Access failures and InvocationTargetException, which wraps
            // whatever the SDK throws, are logged; other runtime exceptions still reach the
            // caller.
            this.showMethod.invoke(this.adInstance);
        } catch (IllegalAccessException e) {
            this.log.logThrowable(e);
        } catch (InvocationTargetException e) {
            this.log.logThrowable(e);
        }
    }

    public AdColonyAdShower withListener(final AdEventForwarder forwarder) {
        this.log.debug("withListener");
        if (this.adInstance == null) {
            this.log.error("not initialized");
        } else {
            // The proxy implements the SDK ad listener interface and is created in that
            // interface's class loader, so withListener accepts it as a real listener.
            final Object proxy = Proxy.newProxyInstance(this.adClass.getClassLoader(), new Class[] { this.adClass }, new InvocationHandler() {
                public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Calls are routed by method name only; any other listener method does nothing
                    // and returns null.
                    if (method.getName().equals("onAdColonyAdStarted")) {
                        forwarder.onAdStarted();
                    } else if (method.getName().equals("onAdColonyAdAttemptFinished")) {
                        forwarder.onAdAttemptFinished();
                    }

                    return null;
                }
            });

            try {
                this.withListenerMethod.invoke(this.adInstance, new Object[] { proxy });
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        }
        // Returns this even when no listener was attached, so the call can be chained as fire does
        // before show.
        return this;
    }
}
