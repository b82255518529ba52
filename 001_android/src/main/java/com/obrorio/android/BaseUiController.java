/*
 * Keeps two listener lists, one for SDK activity create and destroy notices and one for web-view
 * rewards, and fans each notice out to them by posting a Runnable to the ObrorioThread singleton.
 * The nested video controller follows the same pattern: it is built once in the constructor around
 * the given VideoManager and handed out by getVideoController, and each of its calls captures its
 * arguments and posts the matching VideoManager call. Registration only appends to a list, and
 * nothing here removes a listener. The lists are read only inside the posted Runnables.
 */
package com.obrorio.android;

import android.app.Activity;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.internal.UiController;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.video.VideoManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Forwards SDK activity lifecycle and web-view reward notices to registered listeners. Every
 * listener callback and every video call runs on the ObrorioThread, not on the caller's thread.
 */
class BaseUiController implements UiController {
    /**
     * Child logger tied to this instance, used only inside the posted Runnables for debug and
     * verbose traces.
     */
    private Logger logger = Logger.getRootLogger().createChildLogger(this);

    /**
     * Listeners are called in registration order, and the same listener added twice is called
     * twice for each notice.
     */
    private ArrayList<OnActivityStateChangeListener> stateChangeListeners =
            new ArrayList<OnActivityStateChangeListener>();

    private ArrayList<OnRewardReceivedListener> rewardReceivedListeners =
            new ArrayList<OnRewardReceivedListener>();

    private final BaseVideoController videoController;

    /**
     * One BaseVideoController is created per UI controller, so getVideoController returns this
     * same instance on every call.
     */
    public BaseUiController(VideoManager videoManager) {
        this.videoController = new BaseVideoController(videoManager);
    }

    @Override
    public void addStateChangeListener(OnActivityStateChangeListener listener) {
        // No duplicate or null check is made; the listener is appended as given.
        stateChangeListeners.add(listener);
    }

    @Override
    public void addRewardIssuedListener(OnRewardReceivedListener listener) {
        rewardReceivedListeners.add(listener);
    }

    @Override
    public synchronized void onSdkActivityCreated(final Class<? extends Activity> activity) {
        // The lock covers only the posting. The listeners run later on the ObrorioThread, after
        // this method has returned.
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("activity created");
                logger.v("activityGetClass", activity.getClass());

                for (OnActivityStateChangeListener l : stateChangeListeners) {
                    l.onActivityCreated(activity);
                }
            }
        });
    }

    /**
     * Looks the singleton up on each call rather than caching it in a field.
     */
    private ObrorioThread getObrorioThread() {
        return ObrorioThread.getInstance();
    }

    @Override
    public synchronized void onSdkActivityDestroyed(final Class<? extends Activity> activity) {
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("activity destroyed");
                logger.v("activityGetClass", activity.getClass());

                for (OnActivityStateChangeListener l : stateChangeListeners) {
                    l.onActivityDestroyed(activity);
                }
            }
        });
    }

    @Override
    public void onWebViewRewardReceived(final JSONObject parsed) {
        // Every reward listener receives the same JSONObject instance, in registration order, so a
        // change one listener makes to it is seen by the listeners after it.
        getObrorioThread().post(new Runnable() {
            @Override
            public void run() {
                logger.d("reward received");
                logger.v("parsed", parsed);

                for (OnRewardReceivedListener l : rewardReceivedListeners) {
                    l.onRewardReceived(parsed);
                }
            }
        });
    }

    /**
     * Each method posts the matching VideoManager call to the ObrorioThread and returns before
     * that call runs. Results reach the caller only through a callback such as FirePixelCallback.
     */
    class BaseVideoController implements VideoController {
        private final VideoManager videoManager;

        public BaseVideoController(VideoManager videoManager) {
            this.videoManager = videoManager;
        }

        private ObrorioThread getObrorioThread() {
            return ObrorioThread.getInstance();
        }
        @Override
        public void fireEndcapPixel(final String url, final FirePixelCallback callback) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    videoManager.fireEndcapPixel(url, callback);
                }
            });
        }

        @Override
        public void fireVideoPixel(final String url) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run(){
                    videoManager.fireVideoPixel(url);
                }
            });
        }

        @Override
        public void fireCompletionPixel(final String completionUrl) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run(){
                    videoManager.fireCompletionPixel(completionUrl);
                }
            });
        }

        /**
         * Maps to VideoManager.open and passes all three arguments unchanged; vic and the
         * impression flag are not checked here.
         */
        @Override
        public void playVideo(final String videoDownloadUrl, final String vic, final boolean shouldFireImpressionOnOstart) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run(){
                    videoManager.open(videoDownloadUrl, vic, shouldFireImpressionOnOstart);
                }
            });
        }

        @Override
        public void markVideoAsInvalid(final String videoDownloadUrl) {
            getObrorioThread().post(new Runnable() {
                @Override
                public void run() {
                    videoManager.markVideoAsInvalid(videoDownloadUrl);
                }
            });
        }
    }

    public VideoController getVideoController() {
        return videoController;
    }
}
