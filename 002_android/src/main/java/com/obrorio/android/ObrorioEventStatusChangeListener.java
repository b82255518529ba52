package com.obrorio.android;

/**
 * Observer of an event's offer status (see {@link ObrorioEvent#setOnStatusChange}).
 */
public interface ObrorioEventStatusChangeListener {
    /**
     * Called on the main thread when the event's status changes.
     *
     * @param event  the event whose status changed
     * @param status its new status
     */
    void statusChanged(ObrorioEvent event, TPEventStatus status);
}
