/*
 * Reaches the AdColony SDK only through reflection, so no SDK type is referenced at compile time
 * and a missing SDK just leaves the reflector uninstalled. The constructor resolves each needed
 * class and method in a fixed order. It records the main SDK class only when all of them succeed,
 * and isInstalled tests that record. Each other method checks isInstalled before making its
 * reflective call. SDK callbacks arrive through dynamic proxies of the SDK listener interfaces and
 * are handed to RewardForwarder and AvailabilityDispatcher. Reflective failures are logged rather
 * than thrown.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

import com.obrorio.android.logging.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * AdColony SDK loader. Using reflection loads AdColony SDK if it's embedded and allows to call necessary methods.
 */
final class AdColonyReflector {

    /** AdColony class. */
    private volatile Class adColonyClass = null;
    /** AdColonyV4VCListener class. */
    private volatile Class v4vcListenerClass = null;
    /** AdColonyV4VCReward class. */
    private volatile Class v4vcRewardClass = null;
    /** AdColonyV4VCAd class. */
    volatile Class v4vcAdClass = null;
    /** AdColonyInterstitialAd class. */
    private volatile Class interstitialAdClass = null;
    /** AdColonyAdListener class. */
    volatile Class adListenerClass = null;
    /** AdColonyAdAvailabilityListener class. */
    private volatile Class availabilityListenerClass = null;
    /** Configure method. */
    private volatile Method configureMethod = null;
    /** Pause method. */
    private volatile Method pauseMethod = null;
    /** Resume method. */
    private volatile Method resumeMethod = null;
    /** AddV4VCListener method. */
    private volatile Method addV4VCListenerMethod = null;
    /** AddAdAvailabilityListener method. */
    private volatile Method addAvailabilityListenerMethod = null;
    /** StatusForZone method. */
    private volatile Method statusForZoneMethod = null;
    /** SetCustomID method. */
    private volatile Method setCustomIdMethod = null;
    /** Reward success method. */
    private volatile Method successMethod = null;
    /** Reward name method. */
    private volatile Method nameMethod = null;
    /** Reward amount method. */
    private volatile Method amountMethod = null;
    /** Ad withConfirmationDialog method. */
    volatile Method withConfirmationDialogMethod = null;
    /** Ad withResultsDialog method. */
    volatile Method withResultsDialogMethod = null;
    /** Ad show method. */
    volatile Method showMethod = null;
    /** Ad withListener method. */
    volatile Method withListenerMethod = null;
    /** Logger. */
    private Logger log = Logger.getRoot().forObject(this);

    /**
     * Constructor.
     *
     * Looks up AdColony SDK classes and methods via reflection.
     */
    public AdColonyReflector() {
        this.log.debug("init");

        // The core class is kept in a local and published to adColonyClass only as the last step,
        // so isInstalled stays false if any later lookup fails.
        Class localClass = null;
        try {
            // If the core class is missing, nothing else is attempted and every field stays null.
            localClass = Class.forName("com.jirbo.adcolony.AdColony");
        } catch (ClassNotFoundException e) {
            this.log.debug("adcolony not found");
            return;
        }

        try {
            // Each lookup below returns from the constructor on failure, leaving the fields
            // already set non-null while isInstalled stays false. Callers must go by isInstalled,
            // not by individual fields.
            this.v4vcListenerClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCListener");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyV4VCListenerClass not found");
            return;
        }

        try {
            this.v4vcRewardClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCReward");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyV4VCListenerClass not found");
            return;
        }

        try {
            // Package visible because AdColonyAdShower builds ads from this class with its String
            // zone id constructor.
            this.v4vcAdClass = Class.forName("com.jirbo.adcolony.AdColonyV4VCAd");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyV4VCAdClass not found");
            return;
        }

        try {
            // A missing class here makes the whole SDK count as absent, like any other failed
            // lookup.
            this.interstitialAdClass = Class.forName("com.jirbo.adcolony.AdColonyInterstitialAd");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyVideoAdClass not found");
            return;
        }

        try {
            // Also package visible; AdColonyAdShower proxies this interface to receive ad start
            // and finish events.
            this.adListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdListener");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyAdListenerClass not found");
            return;
        }

        try {
            // Proxied by addAvailabilityListener, and also the parameter type needed to find
            // addAdAvailabilityListener below.
            this.availabilityListenerClass = Class.forName("com.jirbo.adcolony.AdColonyAdAvailabilityListener");
        } catch (ClassNotFoundException e) {
            this.log.debug("adColonyAdAvailabilityListenerClass not found");

            return;
        }

        try {
            // getMethod needs the exact parameter types. These are an Activity, client options,
            // app id and a String array of zone ids, in the order configure passes its arguments.
            this.configureMethod = localClass.getMethod("configure", new Class[] { Activity.class, String.class, String.class, String[].class });
        } catch (NoSuchMethodException e) {
            this.log.debug("configure method not found");

            return;
        }

        try {
            // pause takes no arguments. Like the other core class methods here, it is later
            // invoked with a null receiver as a static call.
            this.pauseMethod = localClass.getMethod("pause", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("pause method not found");

            return;
        }

        try {
            this.resumeMethod = localClass.getMethod("resume", new Class[] { Activity.class });
        } catch (NoSuchMethodException e) {
            this.log.debug("resume method not found");

            return;
        }

        try {
            // The parameter types of the listener registration methods are the listener classes
            // found earlier, so those lookups must stay before these.
            this.addV4VCListenerMethod = localClass.getMethod("addV4VCListener", new Class[] { this.v4vcListenerClass });
        } catch (NoSuchMethodException e) {
            this.log.debug("addV4VCListenerMethod method not found");

            return;
        }

        try {
            this.addAvailabilityListenerMethod = localClass.getMethod("addAdAvailabilityListener",
                    new Class[] { this.availabilityListenerClass });
        } catch (NoSuchMethodException e) {
            this.log.debug("addAdAvailabilityListener method not found");

            return;
        }

        try {
            // statusForZone and setCustomID each take a single String.
            this.statusForZoneMethod = localClass.getMethod("statusForZone", new Class[] { String.class });
        } catch (NoSuchMethodException e) {
            this.log.debug("statusForZoneMethod method not found");

            return;
        }

        try {
            this.setCustomIdMethod = localClass.getMethod("setCustomID", new Class[] { String.class });
        } catch (NoSuchMethodException e) {
            this.log.debug("setCustomIDMethod method not found");

            return;
        }

        try {
            // success, name and amount are instance methods of the reward class, called on the
            // reward object that the V4VC listener proxy receives.
            this.successMethod = this.v4vcRewardClass.getMethod("success", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("success (rewards) method not found");

            return;
        }

        try {
            this.nameMethod = this.v4vcRewardClass.getMethod("name", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("name (rewards) method not found");

            return;
        }

        try {
            this.amountMethod = this.v4vcRewardClass.getMethod("amount", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("amount (rewards) method not found");

            return;
        }

        try {
            // The ad methods are looked up on the V4VC ad class and read directly by
            // AdColonyAdShower. withConfirmationDialog, withResultsDialog and show take no
            // arguments.
            this.withConfirmationDialogMethod = this.v4vcAdClass.getMethod("withConfirmationDialog", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("withConfirmationDialog (ad) method not found");

            return;
        }

        try {
            this.withResultsDialogMethod = this.v4vcAdClass.getMethod("withResultsDialog", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("withResultsDialog (ad) method not found");

            return;
        }

        try {
            this.showMethod = this.v4vcAdClass.getMethod("show", new Class[] {});
        } catch (NoSuchMethodException e) {
            this.log.debug("show (ad) method not found");

            return;
        }

        try {
            // withListener takes the ad listener interface, which is why adListenerClass must
            // resolve first.
            this.withListenerMethod = this.v4vcAdClass.getMethod("withListener", new Class[] { this.adListenerClass });
        } catch (NoSuchMethodException e) {
            this.log.debug("withListener (ad, base) method not found");
            return;
        }

        // Reached only when every class and method above was found; this assignment is what makes
        // isInstalled return true.
        this.adColonyClass = localClass;
    }

    /**
     * Configures functionality of AdColony.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     *
     * @param activity
     *            Activity.
     * @param clientOptions
     *            Options as string.
     * @param appId
     *            Current application id.
     * @param allZoneIds
     *            Array of all known zone ids.
     */
    public final void configure(Activity activity, String clientOptions, String appId, String... allZoneIds) {
        // Values are logged before the installation check, so they appear even when the SDK call
        // is skipped.
        this.log.debug("configure");
        this.log.logValue("context", activity.getLocalClassName());
        this.log.logValue("clientOptions", clientOptions);
        this.log.logValue("appId", appId);
        this.log.logValue("zoneIds", Arrays.toString(allZoneIds));

        if (isInstalled()) {
            try {
                // The varargs zone ids arrive as one String array and are passed as a single
                // element, matching the String[] parameter instead of being spread. Example: zone
                // ids a and b give the arguments activity, options, appId, [a, b].
                this.configureMethod.invoke(null, new Object[] { activity, clientOptions, appId, allZoneIds });
            } catch (IllegalAccessException e) {
                // Failures are logged and configure returns normally, so ConfigureTask still goes
                // on to register its listeners.
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }

    /**
     * Pauses functionality of AdColony.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     */
    public final void pause() {
        this.log.debug("pause");
        if (isInstalled()) {
            try {
                this.pauseMethod.invoke(null, new Object[] {});
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }

    /**
     * Resumes functionality of AdColony.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     * @param foregroundContext event foreground activity
     */
    public final void resume(Activity foregroundContext) {
        this.log.debug("resume");
        this.log.logValue("context", foregroundContext.getLocalClassName());
        if (isInstalled()) {
            try {
                this.resumeMethod.invoke(null, new Object[] { foregroundContext });
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }

    /**
     * Adds a listener which gets callbacks on the completion of a v4vc flow.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     * <p>
     * Forwards result to given listener.
     *
     * @param forwarder
     *            Listener which can receive reward information.
     */
    public final void addV4VCListener(final RewardForwarder forwarder) {
        this.log.debug("addV4VCListener");
        if (isInstalled()) {
            try {
                // The proxy's handler is the only link between SDK reward callbacks and
                // RewardForwarder.
                final Object proxy = Proxy.newProxyInstance(this.v4vcListenerClass.getClassLoader(), new Class[] { this.v4vcListenerClass },
                        new InvocationHandler() {
                            public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                // Matched by method name; any other method on the proxy does
                                // nothing and returns null.
                                if (method.getName().equals("onAdColonyV4VCReward")) {
                                    // args[0] is the SDK reward object. Its success flag, read
                                    // reflectively and unboxed, decides whether the reward is
                                    // forwarded.
                                    Boolean appeared = (Boolean) successMethod.invoke(args[0]);
                                    if (appeared) {
                                        String name = (String) nameMethod.invoke(args[0]);
                                        // amount comes back boxed and is unboxed to int by the
                                        // forwarder call; name and amount are read only for a
                                        // successful reward.
                                        Integer amount = (Integer) amountMethod.invoke(args[0]);
                                        // RewardForwarder only posts the reward to the task queue,
                                        // so the handler returns quickly.
                                        forwarder.onReward(name, amount);
                                    }
                                }
                                return null;
                            }
                        });
                // Registration is a static SDK call, hence the null receiver. This try covers only
                // registration, not later callback runs.
                this.addV4VCListenerMethod.invoke(null, new Object[] { proxy });
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }

    /**
     * Adds a listener which gets notified when the availability of zones changes.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     * <p>
     * Forwards result to given listener.
     *
     * @param dispatcher
     *            Availability change listener.
     */
    public final void addAvailabilityListener(final AvailabilityDispatcher dispatcher) {
        this.log.debug("addAdAvailabilityListener");
        if (isInstalled()) {
            try {
                // Same proxy pattern as addV4VCListener, here for the availability listener
                // interface.
                final Object proxy = Proxy.newProxyInstance(this.availabilityListenerClass.getClassLoader(), new Class[] { this.availabilityListenerClass },
                        new InvocationHandler() {
                            public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                if (method.getName().equals("onAdColonyAdAvailabilityChange")) {
                                    // The callback's arguments are read by position: first the
                                    // availability flag, then the zone id.
                                    boolean available = ((Boolean) args[0]).booleanValue();
                                    String zoneId = (String) args[1];

                                    // AvailabilityDispatcher posts the change to the task queue,
                                    // where the manager's zone state is updated.
                                    dispatcher.onAvailabilityChanged(available, zoneId);
                                }
                                return null;
                            }
                        });
                this.addAvailabilityListenerMethod.invoke(null, new Object[] { proxy });

            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }

    /**
     * Check if zone ad is available.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     *
     * @param zoneId
     *            Zone id.
     *
     * @return Result, "proxy_err" if AdColony SDK is unavailable or the call fails.
     */
    private String statusForZone(String zoneId) {
        this.log.debug("statusForZone");
        this.log.logValue("zoneId", zoneId);
        // Returns the marker string instead of throwing, so each outcome is a String result.
        if (!isInstalled()) {
            this.log.error("not installed");
            return "proxy_err";
        } else {
            try {
                // On success, the SDK's own status string is returned unchanged.
                String result = (String) this.statusForZoneMethod.invoke(null, new Object[] { zoneId });

                return result;
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);

                return "proxy_err";
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);

                return "proxy_err";
            }
        }
    }

    /**
     * Get if AdColony is installed.
     *
     * @return <code>true</code> if AdColony is installed, <code>false</code> if not installed.
     */
    public final boolean isInstalled() {
        // Non-null only after the constructor finished every lookup. The field is volatile, so the
        // result is visible on every thread once it is set.
        return this.adColonyClass != null;
    }

    /**
     * Set custom id for AdColony.
     * <p>
     * Checks installation.
     * <p>
     * Logs everything.
     *
     * @param customId
     *            Custom unique user id.
     */
    public final void setCustomId(String customId) {
        this.log.debug("setCustomId");
        this.log.logValue("customId", customId);
        if (isInstalled()) {
            try {
                // ConfigureTask calls this before configure when the manager holds a custom id.
                this.setCustomIdMethod.invoke(null, new Object[] { customId });
            } catch (IllegalAccessException e) {
                this.log.logThrowable(e);
            } catch (InvocationTargetException e) {
                this.log.logThrowable(e);
            }
        } else {
            this.log.error("not installed");
        }
    }
}
