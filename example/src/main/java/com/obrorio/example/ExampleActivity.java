/*
 * onCreate starts the SDK and registers the event and rewards listeners, then creates the level_up
 * event that onLevelUp reuses. onLevelUp asks the SDK asynchronously whether that event can open,
 * and fires it from the answer. onResume and onPause hand the lifecycle to the SDK, and every
 * callback logs under TAG.
 */
package com.obrorio.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;

/**
 * The host app's part: start the SDK, listen to it, check one event and fire it, show rewards.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so the test run can read this tag's log lines and echo them.
     */
    static final String TAG = "Example";
    /**
     * Set only in onCreate, so onLevelUp must not run before onCreate.
     */
    private ObrorioEvent levelUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Obrorio.initApp(this, "example-app-key");
        Obrorio.setEventListener(new Obrorio.EventListener() {
            public boolean shouldOpen(ObrorioEvent event) {
                Log.i(TAG, "opening " + event.getName());
                return true;
            }

            public void openFlow(ObrorioEvent event, String errorMessage) {
                Log.i(TAG, "the page asks for the app's flow " + errorMessage);
            }

            public void onClosed(ObrorioEvent event) {
                Log.i(TAG, "closed " + event.getName());
            }

            public void onUnavailable(ObrorioEvent event) {
                Log.i(TAG, "unavailable " + event.getName());
            }
        });
        Obrorio.setRewardsListener(new Obrorio.RewardsListener() {
            public void onRewardAvailable() {
                Log.i(TAG, "rewards are waiting, showing them");
                // Shows the rewards from within the listener, so no player step stands between the
                // notice and the rewards page.
                Obrorio.showRewards();
            }

            public void onReward(String rewardName, int amount) {
                Log.i(TAG, "rewarded " + amount + " " + rewardName);
            }
        });
        levelUp = Obrorio.createEvent("level_up");
    }

    /** The game calls this when the player reaches a new level. */
    public void onLevelUp() {
        // The answer comes later, and fire runs from this callback only when available is true.
        levelUp.isAvailable(new ObrorioEvent.IsAvailableCallback() {
            public void isAvailableCallback(boolean available) {
                Log.i(TAG, "level_up available: " + available);
                if (available) {
                    levelUp.fire();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Obrorio.onResume(this);
    }

    @Override
    protected void onPause() {
        Obrorio.onPause();
        super.onPause();
    }
}
