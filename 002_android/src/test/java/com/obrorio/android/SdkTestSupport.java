/*
 * Helpers that let the tests wait on the SDK's own thread work under Robolectric. drainQueue posts
 * a marker task to the TaskQueue and keeps idling the paused main looper until the marker runs;
 * waitFor repeats that drain between checks of a condition. awaitRequest and awaitStartedActivity
 * build on waitFor, and all of them report a timeout with false or null instead of throwing.
 */
package com.obrorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obrorio.android.core.TaskQueue;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;

/** Starts the SDK in a Robolectric activity and waits for its task queue and main looper. */
final class SdkTestSupport {
    private SdkTestSupport() {
    }

    static Activity newActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Idles the main looper until the task queue has run everything posted before this call. */
    static boolean drainQueue(long timeoutMs) throws InterruptedException {
        // The marker task runs after everything posted before it, so once the latch opens all
        // earlier queue work is done.
        final CountDownLatch latch = new CountDownLatch(1);
        TaskQueue.getInstance().post(new Runnable() {
            @Override
            public void run() {
                latch.countDown();
            }
        });
        // The main looper is idled on every pass, because queued work may need main-thread tasks
        // to run before it can move on to the marker.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (latch.await(10, TimeUnit.MILLISECONDS)) {
                // A final idle runs the main-thread work that the last queued tasks posted.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        // On timeout the marker stays queued and only false comes back; callers decide whether
        // that matters.
        return false;
    }

    /** Idles the main looper and the task queue until the condition holds. */
    static boolean waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // With a timeout of zero or less the condition is never checked and false is returned.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each pass gives the queue at most 200 ms, so a stuck queue still lets the condition
            // be checked about every 200 ms.
            drainQueue(200);
            if (condition.call()) {
                return true;
            }
            // A short sleep between passes lets other threads, such as the server's, make
            // progress.
            Thread.sleep(10);
        }
        return false;
    }

    /** Idles the main looper and the task queue until the server got a request starting with prefix. */
    static String awaitRequest(final standin.server.StandInServer server, final String prefix, long timeoutMs)
            throws Exception {
        // A one-element array lets the callback hand the matched request back out of the anonymous
        // class.
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The server is asked with a zero wait, so the polling and idling are left to
                // waitFor.
                found[0] = server.awaitRequest(prefix, 0);
                return found[0] != null;
            }
        }, timeoutMs);
        // The result of waitFor is not used; a timeout shows up as null here.
        return found[0];
    }

    /** Waits until the activity has started another one, and returns its intent. */
    static android.content.Intent awaitStartedActivity(final Activity activity, long timeoutMs) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek does not consume the intent, so the check can be repeated without losing
                // it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        }, timeoutMs);
        // This consumes the started intent, so a later call waits for the next one; it returns
        // null if nothing started in time.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void shutdown() {
        Obrorio.shutdown();
    }
}
