/*
 * Routes app lifecycle and JSON notifications to registered listeners, and relays web-bridge video
 * and pixel calls to a VideoController. All of this work is done in tasks posted to the shared
 * TaskQueue, not on the calling thread. The two listener lists are only read or changed inside
 * those posted tasks, never directly by callers. getJsCallbacks hands out the single
 * ConfigEventRelay built in the constructor. Each of its methods posts one call to the
 * VideoController.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.core.NativeBridge;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.video.VideoController;

import java.util.ArrayList;

import org.json.JSONObject;

final class LifecycleDispatcher implements NativeBridge {
    /**
     * Built once in the constructor around the given VideoController, and returned by every
     * getJsCallbacks call.
     */
    private final ConfigEventRelay configRelay;

    private Logger logger = Logger.getRoot().forObject(this);

    /**
     * Receives onActivityOpened and onActivityDestroyed. It is a plain ArrayList with no locking,
     * touched only from posted tasks. Duplicates are kept, so a listener added twice is notified
     * twice, and one removeListener call removes only its first copy.
     */
    private ArrayList<NativeBridge.ActivityListener> activityListeners = new ArrayList<NativeBridge.ActivityListener>();

    /**
     * Handlers passed to addJsonHandler; each one gets every JSONObject passed to sendJson. No
     * method of this class removes a handler.
     */
    private ArrayList<NativeBridge.JsonHandler> rewardListeners = new ArrayList<NativeBridge.JsonHandler>();

    /**
     * Adapter that the web bridge calls. Each method copies its arguments into a Runnable and
     * posts it, so the matching VideoController method runs later on the queue with the values
     * given at call time.
     */
    final class ConfigEventRelay implements NativeBridge.JsCallbacks {
        private final VideoController videoController;

        private TaskQueue runner() {
            return TaskQueue.getInstance();
        }

        private LifecycleDispatcher owner;

        public ConfigEventRelay(VideoController videoController) {
            this.videoController = videoController;
        }

        @Override
        public void fireEndcapPixel(final String url, final VideoController.EndcapCallback endcapCallback) {
            runner().post(new Runnable() {
                private String name;
                private VideoController.EndcapCallback callback;
                private ConfigEventRelay relay;

                {
                    // The instance initializer copies the enclosing relay and the captured
                    // arguments into fields when the task is built, and run reads only those
                    // fields; the other relay methods use the same pattern.
                    relay = ConfigEventRelay.this;
                    name = url;
                    this.callback = endcapCallback;
                }

                public void run() {
                    relay.videoController.fireEndcapPixel(name, callback);
                }
            });
        }

        @Override
        public void firePixel(final String url) {
            runner().post(new Runnable() {
                private String name;
                private ConfigEventRelay relay;

                {
                    relay = ConfigEventRelay.this;
                    this.name = url;
                }

                public void run() {
                    relay.videoController.firePixel(name);
                }
            });
        }

        @Override
        public void fireCompletionPixel(final String url) {
            runner().post(new Runnable() {
                private String name;
                private ConfigEventRelay relay;

                {
                    relay = ConfigEventRelay.this;
                    name = url;

                }

                public void run() {
                    relay.videoController.fireCompletionPixel(name);
                }
            });
        }

        /**
         * Passes the video url, skip label and opaque-skip flag through in the same order that
         * VideoController.openVideo takes them.
         */
        @Override
        public void openVideo(final String videoUrl, final String skipLabel, final boolean opaqueSkip) {
            runner().post(new Runnable() {
                private String name;
                private boolean opaque;
                private String label;
                private ConfigEventRelay relay;

                {
                    relay = ConfigEventRelay.this;
                    name = videoUrl;
                    this.label = skipLabel;
                    this.opaque = opaqueSkip;
                }

                public void run() {
                    relay.videoController.openVideo(name, label, opaque);
                }
            });
        }

        @Override
        public void removeVideo(final String videoUrl) {
            runner().post(new Runnable() {
                private String name;
                private ConfigEventRelay relay;

                {
                    relay = ConfigEventRelay.this;
                    this.name = videoUrl;
                }

                public void run() {
                    relay.videoController.removeVideo(name);
                }
            });
        }
    }

    /**
     * Only the relay needs the VideoController; the dispatcher's own listener lists start empty.
     */
    public LifecycleDispatcher(VideoController videoController) {
        this.configRelay = new ConfigEventRelay(videoController);
    }

    private static TaskQueue runner() {
        return TaskQueue.getInstance();
    }

    /**
     * The listener is added when the posted task runs, not before this method returns.
     */
    public void addListener(final NativeBridge.ActivityListener listener) {
        runner().post(new Runnable() {
            public void run() {
                activityListeners.add(listener);
            }
        });
    }

    public void removeListener(final NativeBridge.ActivityListener listener) {
        runner().post(new Runnable() {
            public void run() {
                activityListeners.remove(listener);
            }
        });
    }

    public void addJsonHandler(final NativeBridge.JsonHandler handler) {
        runner().post(new Runnable() {
            public void run() {
                rewardListeners.add(handler);
            }
        });
    }

    /**
     * synchronized covers only the posting of the task. The loop runs later inside the task, over
     * whichever listeners are registered at that point, and passes the Class object to
     * onActivityOpened.
     */
    public synchronized void registerClass(final Class aClass) {
        runner().post(new Runnable() {
            public void run() {
                logger.debug("activity created " + aClass.getClass());
                for (NativeBridge.ActivityListener listener : activityListeners) {
                    listener.onActivityOpened(aClass);
                }
            }
        });
    }

    /**
     * Notifies each activity listener through onActivityDestroyed.
     */
    public synchronized void setActivity(final Activity activity) {
        // As in registerClass, the lock guards only the post; the listeners are walked when the
        // task runs.
        runner().post(new Runnable() {
            public void run() {
                logger.debug("activity destroyed " + activity.getClass());
                for (NativeBridge.ActivityListener listener : activityListeners) {
                    listener.onActivityDestroyed(activity);
                }
            }
        });
    }

    /**
     * Logs the received object, then hands the same JSONObject instance to every handler in the
     * order they were added. A handler that changes the object therefore changes what later
     * handlers see.
     */
    @Override
    public void sendJson(final JSONObject json) {
        runner().post(new Runnable() {
            public void run() {
                logger.debug("reward received");
                logger.logValue("parsed", json);
                for (NativeBridge.JsonHandler listener : rewardListeners) {
                    listener.onJson(json);
                }
            }
        });
    }

    /**
     * Returns the same relay on every call, so all of its calls end up in the VideoController
     * given to the constructor.
     */
    @Override
    public NativeBridge.JsCallbacks getJsCallbacks() {
        return configRelay;
    }
}
