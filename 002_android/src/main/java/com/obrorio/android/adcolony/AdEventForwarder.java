/*
 * Receives ad events from the listener proxy: a start is only logged, while a finished attempt
 * runs the supplied finish action.
 */
package com.obrorio.android.adcolony;

class AdEventForwarder {

    final AdColonyManager manager;
    final Runnable finishAction;

    AdEventForwarder(AdColonyManager manager, Runnable finishAction) {
        this.manager = manager;
        this.finishAction = finishAction;
    }

    public void onAdStarted() {
        manager.log.debug("onAdColonyAdStarted");
    }

    public void onAdAttemptFinished() {
        finishAction.run();
    }

}
