/*
 * Base for shortcut classes such as StateShortcut: keeps the manager passed in, delegates event
 * creation to its createEvent, and looks up the ObrorioThread singleton on demand.
 */
package com.obrorio.android;

import com.obrorio.android.internal.ObrorioThread;

import java.util.Map;

class Shortcut {
    protected BaseObrorioManager manager;

    protected Shortcut(BaseObrorioManager manager) {
        this.manager = manager;
    }

    protected ObrorioEvent createEvent(String eventName, Map<String, Object> info) {
        return manager.createEvent(eventName, info);
    }

    protected ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }
}
