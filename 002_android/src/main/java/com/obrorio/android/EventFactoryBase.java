/*
 * Base class for event factories: it keeps the SdkController passed to its constructor and lets
 * subclasses create ObrorioEvent wrappers by handing createEvent straight to that controller.
 */
package com.obrorio.android;

import com.obrorio.android.core.TaskQueue;

import java.util.Map;

class EventFactoryBase {
    protected final SdkController controller;

    protected EventFactoryBase(SdkController controller) {
        this.controller = controller;
    }

    private static TaskQueue runner() {
        return TaskQueue.getInstance();
    }

    protected final ObrorioEvent createEvent(String eventName, Map<String, Object> info) {
        return controller.createEvent(eventName, info);
    }
}
