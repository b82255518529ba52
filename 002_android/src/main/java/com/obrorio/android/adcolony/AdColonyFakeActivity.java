/*
 * An Activity subclass that only keeps the manager passed at construction.
 */
package com.obrorio.android.adcolony;

import android.app.Activity;

class AdColonyFakeActivity extends Activity {
    private AdColonyManager manager;

    AdColonyFakeActivity(AdColonyManager manager) {
        super();

        this.manager = manager;
    }
}
