package com.obrorio.android;

import android.app.Activity;
import android.util.Log;

import com.obrorio.android.event.Event;
import com.obrorio.android.reward.RewardFlowManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static entry point that forwards to a single SdkController. Every call goes through getSdk(), so
 * after shutdown() the next call builds a fresh controller.
 */
public class Obrorio {

    /**
     * The current version of the SDK.
     */
   public static final String sdkVersion;
    private static SdkController sdk;
    private static ObrorioEvent currentEvent;
    private static ObrorioEvent rewardsEvent;

    static {
        // getSdk() creates the controller and builds the state field below and the event
        // factories around this same instance.
        getSdk();
        sdkVersion = SdkController.getSdkVersion();
    }

    /**
     * The state and event factory fields follow the controller: they are rebuilt when this
     * replaces a controller dropped by shutdown().
     */
    private static SdkController getSdk() {
        if (sdk == null) {
            sdk = new SdkController();
            state = new State(sdk);
            game = new GameEvent(sdk);
            commerce = new CommerceEvent(sdk);
            event = new AppEvent(sdk);
        }
        return sdk;
    }

    /**
     * Initializes SDK. Must be called before any other method from SDK.
     *
     * @param context - <code>android.app.Activity</code> used for initialization.
     * @param appKey    - application key assigned to your application
     * @param vendorSid - sid that will be assigned to a user
     */
    public static void initApp(Activity context, String appKey, String vendorSid) {
        // The wrapper is kept, since the reward event holds it weakly as its parent, which the
        // listener adapters below cast back. The constructor also accepts a null reward event.
        getSdk().initApp(context, appKey, vendorSid);
        rewardsEvent = new ObrorioEvent(getSdk().rewardsController.getRewardEvent());
    }

    /**
     * Initializes SDK. Must be called before any other method from SDK.
     *
     * @param context - <code>android.app.Activity</code> used for initialization.
     * @param appKey    - application key assigned to your application
     */
    public static void initApp(Activity context, String appKey) {
        getSdk().initApp(context, appKey);
        // sdk is read directly because getSdk() on the previous line has just ensured it is set.
        rewardsEvent = new ObrorioEvent(sdk.rewardsController.getRewardEvent());
    }

    /**
     * Returns application key previously set by {@link com.obrorio.android.Obrorio#initApp(android.app.Activity, String)}
     *
     * @return application key
     */
    public static String getAppKey() {
        return getSdk().getAppKey();
    }


    /**
     * Allows to set session id without full reinitialization
     *
     * @param sid - new session id, assigned to a user
     */
    public static void setSid(String sid) {
       getSdk().setSid(sid);
    }

    /**
     * Returns sid currently set by developer.
     *
     * @return sid
     */
    public static String getSid() {
        return getSdk().getSid();
    }

    /**
     * Creates an event of specified type with additional attributes.
     * Supported attributes value types are String, Double, Float, Integer, Long and Boolean.
     *
     * @param type - type of event to be created
     * @param args - map of optional parameters for specified event.
     * @return new event of given type and additional params
     */
    public static ObrorioEvent createEvent(String type, Map args) {
        // Copies the arguments into a new map. Null values and any type other than String,
        // Integer, Double, Boolean, Float or Long throw IllegalArgumentException naming the key.
        // For example {"level": 5} passes, while a List or a Short throws. A key that is not a
        // String turns that rejection into ClassCastException.
        Map ArgsToSdkEvent = new HashMap();
        // A null map is treated as no arguments.
        if (args != null) {
            for (Iterator I = args.entrySet().iterator(); I.hasNext(); ) {
                Map.Entry CurrentElement = (Map.Entry) I.next();
                Object CurrentArgument = CurrentElement.getValue();
                if (CurrentArgument == null) {
                    throw new IllegalArgumentException((String) CurrentElement.getKey() + " references to NULL");
                }
                if (!(CurrentArgument instanceof String) && !(CurrentArgument instanceof Integer) && !(CurrentArgument instanceof Double) && !(CurrentArgument instanceof Boolean) && !(CurrentArgument instanceof Float) && !(CurrentArgument instanceof Long)) {
                    throw new IllegalArgumentException((String) CurrentElement.getKey() + " references to an instance of " + CurrentArgument.getClass().getName() + " class which is not supported. Supported classes are: String, Double, Float, Integer, Long, and Boolean.");
                }
                ArgsToSdkEvent.put(CurrentElement.getKey(), CurrentElement.getValue());
            }
        }
        return getSdk().createEvent(type, ArgsToSdkEvent);
    }

    /**
     * Creates an event of specified type
     *
     * @param type - type of event to be created
     * @return new event of given type
     */
    public static ObrorioEvent createEvent(String type) {
        // Equivalent to passing an empty map, so there is nothing to validate.
        Map<String, Object> emptyArgs = new HashMap<String, Object>();
        return getSdk().createEvent(type, emptyArgs);
    }

    /**
     * Initializes AdColony with specified Activity
     *
     * @param activity - Activity for which AdColony is going to be initialized
     */
    public static void initAdColony(Activity activity) {
        getSdk().initAdColony(activity);
    }

    /**
     * Sets custom ID for AdColony
     *
     * @param id - user id that will be used for AdColony
     */
    public static void setAdColonyUserCustomId(String id) {
        getSdk().setAdColonyUserCustomId(id);
    }

    /**
     * Method that must be called when onResume() was called for specified activity
     *
     * @param activity - Activity for which onResume() was called
     */

    public static void onResume(Activity activity) {
        getSdk().onActivityResume(activity);
    }

    /**
     * Method that must be called when onPause() was called for current activity
     */

    public static void onPause() {
        getSdk().onPause();
    }

    /**
     * Interface for observing reward availability and delivery.
     */
    public interface RewardsListener {

        /**
         * Called when new rewards are ready to be delivered
         */
        void onRewardAvailable();

        /**
         * Called when rewards are delivered
         *
         * @param rewardName String with VC reward name
         * @param amount     int with VC amount to be added to a user account
         */
        void onReward(String rewardName, int amount);
    }

    public static void setRewardsListener(final RewardsListener listener) {
        Log.d("Obrorio", "setRewardsListener to " + listener);
        // Adapts the public listener to the internal one and forwards calls unchanged.
        getSdk().setRewardListener(new RewardFlowManager.RewardListener() {

            @Override
            public final void onRewardAvailable() {
                listener.onRewardAvailable();
            }

            @Override
            public final void onReward(String name, int amount) {
                listener.onReward(name, amount);
            }
        });
    }

    /**
     * Check whether there are rewards are ready to be delivered to user
     *
     * @return false if no rewards are ready and true in other case
     */
    public static boolean hasRewards() {
        return getSdk().isRewardsReady();
    }

    /**
     * Shows available rewards.
     */
    public static void showRewards() {
        getSdk().showRewards();
    }

    /**
     * Enables/disables SDK verbosity (logging).
     *
     * @param enable <code>true</code> to enable logging, <code>false</code> to disable it.
     */
    public static void setVerbosity(boolean enable) {
        getSdk().setVerbose(enable);
    }

    /**
     * Interface for events that should be observed to handle an event openning.
     */
    public interface EventListener {

        /**
         * Called before event will be open.
         * Will not be open in case <code>false</code> will be returned
         *
         * @param event - event being triggered
         * @return - should event be open
         */
        boolean shouldOpen(ObrorioEvent event);

        /**
         * Called when error occurred during event openning flow.
         *
         * @param event        - event being triggered
         * @param errorMessage - error that occurred during event openning flow
         */
        void openFlow(ObrorioEvent event, String errorMessage);

        /**
         * Called when user exits event interactions.
         *
         * @param event - event being triggered
         */
        void onClosed(ObrorioEvent event);

        /**
         * Called when event not available for current user.
         *
         * @param event - event being triggered
         */
        void onUnavailable(ObrorioEvent event);
    }

    /**
     * Sets event listener to catch triggered events and do some additional work (such as showing progress/error dialogs)
     *
     * @param listener - observer to be subscribed for events
     */
    public static void setEventListener(final EventListener listener) {
        Log.d("Obrorio", "setEventListener to " + listener);
        // Each adapter casts event.getParent() to ObrorioEvent. This relies on every Event
        // reaching the listener having been wrapped by the ObrorioEvent constructor, which sets
        // that parent.
        getSdk().setEventCallback(new Event.EventCallback() {

            @Override
            public boolean isReadyToOpen(Event event) {
                return listener.shouldOpen((ObrorioEvent) event.getParent());
            }

            @Override
            public final void onClosed(Event Event) {
                listener.onClosed((ObrorioEvent) Event.getParent());
            }

            @Override
            public final void onUnavailable(Event Event) {
                listener.onUnavailable((ObrorioEvent) Event.getParent());
            }


            // Internal errors are reported through openFlow.
            @Override
            public final void onError(Event Event, String msg) {
                listener.openFlow((ObrorioEvent) Event.getParent(), msg);
            }
        });
    }

    /**
     * Game events: new game, levels, tutorials, experience. This and the two factories below are
     * set by getSdk() whenever it makes a controller, first in the static block above.
     */
    public static GameEvent game;

    /**
     * Commerce events: content, store and purchases, and the payer profile.
     */
    public static CommerceEvent commerce;

    /**
     * App events: app, user, menu, UI and item events.
     */
    public static AppEvent event;

    /**
     * State of SDK
     * See {@link com.obrorio.android.State}
     */
    public static State state;

    /**
     * Resets SDK internal state.
     *
     * @param removeAllData - whether all SDK data should be reset
     */
    public static void reset(boolean removeAllData) {
        getSdk().shutdown(removeAllData);

    }

    /**
     * Shutdowns the current instance of SDK
     */
    public static void shutdown() {
        // reset(false) keeps stored data. The controller is then dropped, and the next call
        // recreates it through getSdk().
        getSdk().shutdown(false);
        sdk = null;
    }
}
