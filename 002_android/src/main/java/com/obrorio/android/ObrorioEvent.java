package com.obrorio.android;

import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.event.Event;
import com.obrorio.android.logging.Logger;

/**
 * Public wrapper that delegates every call to the internal Event in sdkEvent.
 */
public class ObrorioEvent {

    /**
     * Bound to the main looper, so posted callbacks run on the UI thread whatever thread posts
     * them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Event sdkEvent;

    private Logger logger = Logger.getRoot().forObject(this);

    /**
     * Registers this wrapper as the event's parent, which the listener adapters in Obrorio cast
     * back, and clears any status listener already set on the event. A null event is accepted, but
     * every delegating method then throws NullPointerException.
     */
    protected ObrorioEvent(Event event) {
        sdkEvent = event;
        if (event != null) {
            event.setParent(this);
            event.clearOnStatusChangeListener("creating parent event");
        }

        // Logs null when there is no event instead of dereferencing it.
        logger.debug("new event TPE@" + this.hashCode() + " to Event@" + (event == null ? null : event.hashCode() + " name " + event.getName()));
    }


    /**
     * Interface for callback for availability checking.
     */
    public interface IsAvailableCallback {

        /**
         * Called when availability checking completed.
         *
         * @param isEventAvailable - whether event is available
         */
        void isAvailableCallback(boolean isEventAvailable);
    }

    /**
     * Fires the event
     */
    public void fire() {
        sdkEvent.fire();
    }

    /**
     * Checks whether there are offers available for specified event.
     *
     * @param callback - called on the main thread to deliver result
     */
    public void isAvailable(final IsAvailableCallback callback) {
        // A null callback schedules nothing.
        if (callback == null) return;

        // availability is checked on the SDK queue, the result is delivered on the main thread
        TaskQueue.getInstance().post(
                new Runnable() {
                    @Override
                    public final void run() {
                        // Held in a final local so the main-thread Runnable can read it.
                        final boolean result = sdkEvent.isAvailable("api call");
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        callback.isAvailableCallback(result);
                                    }
                                });

                    }
                });
    }

    /**
     * Marks the event's offers stale, so the next check asks for them again. Returns before the
     * event has been invalidated.
     */
    public void invalidate() {
        TaskQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                sdkEvent.invalidate("api call");
            }
        });
    }

    /**
     * Retrieves current offer data
     *
     * @return TouchpointInfo object with data of the currently selected offer
     */
    public TouchpointInfo getTouchpointInfo() {
        return sdkEvent.getTouchpointInfo();
    }

    /**
     * Fires impressions for specified event for currently selected offer
     */
    public void fireImpression() {
        sdkEvent.fireImpressions();
    }

    /**
     * Returns name of event set in {@link com.obrorio.android.Obrorio#createEvent(String, java.util.Map)} or
     * {@link com.obrorio.android.Obrorio#createEvent(String)}
     *
     * @return event name
     */
    public String getName() {
        return sdkEvent.getName();
    }

    /**
     * Returns full name of event
     *
     * @return event full name
     */
    public String getFullName() {
        return sdkEvent.getEventName();
    }

    /**
     * Sets an observer for event status change.
     *
     * @param listener instance of {@link com.obrorio.android.ObrorioEventStatusChangeListener}
     */
    public void setOnStatusChange(ObrorioEventStatusChangeListener listener) {
        // The constructor cleared any status listener set before wrapping.
        sdkEvent.setOnStatusChangeListener(listener);
    }

    /**
     * Selects next offer from the list of available offers
     *
     * @return - index of current selected offer
     */
    public int nextOffer() {
        return sdkEvent.nextOffer();
    }

    /**
     * Selects previous offer from the list of available offers
     *
     * @return - index of current selected offer
     */
    public int previousOffer() {
        return sdkEvent.previousOffer();
    }

    /**
     * Gets index of current selected offer from the list of available offers
     *
     * @return - index of current selected offer
     */
    public int getOfferIndex() {
        return sdkEvent.getOfferIndex();
    }

    /**
     * Gets the number of offer inside event
     *
     * @return - number of offers available
     */
    public int getOfferCount() {
        return sdkEvent.getOfferCount();
    }
}
