package com.obrorio.android.adcolony;

import com.obrorio.android.views.DeferredVideoHost;

/**
 * Runnable class to hand a fake activity to the video host on the main thread.
 */
final class ActivityPoster implements Runnable {
    final AdColonyManager manager;

    ActivityPoster(AdColonyManager manager) {
        this.manager = manager;
    }

    /**
     * Can be called from any thread. The activity is always created and handed over on the main
     * thread.
     */
    public final void run() {
        this.manager.mainHandler.post(new Runnable() {
            private ActivityPoster poster;

            {
                this.poster = ActivityPoster.this;
            }

            public final void run() {
                DeferredVideoHost.getInstance().setActivity(new AdColonyFakeActivity(poster.manager));
            }
        });
    }
}
