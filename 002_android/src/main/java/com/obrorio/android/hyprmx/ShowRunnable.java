/*
 * Runs on the TaskQueue after HyprMxActivity reports an offer outcome. It clears the manager's
 * showing flag, then posts an immediate init on the main handler with the manager's current
 * activity and config, so init runs without waiting for the next loop tick.
 */
package com.obrorio.android.hyprmx;

import java.lang.reflect.InvocationTargetException;

final class ShowRunnable implements Runnable
{
    final HyprMxManager.Callback callback;

    ShowRunnable(final HyprMxManager.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Cleared first, so loop ticks after this point post init again.
        this.callback.manager.showing = false;
        this.callback.manager.handler.post(new Runnable() {
            @Override
            public final void run() {
                try {
                    ShowRunnable.this.callback.manager.initMethod.invoke(ShowRunnable.this.callback.manager.wrapper, ShowRunnable.this.callback.manager.activity, ShowRunnable.this.callback.manager, ShowRunnable.this.callback.manager.config);
                }
                catch (IllegalAccessException e) {
                    ShowRunnable.this.callback.manager.log.logThrowable(e);
                    return;
                }
                catch (InvocationTargetException e2) {
                    ShowRunnable.this.callback.manager.log.logThrowable(e2);
                }
            }
        });
    }
}
