/*
 * Checks Obrorio.initApp and createEvent without any server. One test starts with only an app key
 * and expects a generated sid, another passes its own sid and expects it to survive the queue's
 * start-up work, and the last expects a list-valued argument to be rejected. tearDown shuts the
 * SDK down after each test, so every test starts fresh.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitAppTest {
    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
    }

    @Test
    public void initAppStartsTheQueueAndGeneratesASid() throws Exception {
        Activity activity = SdkTestSupport.newActivity();
        Obrorio.initApp(activity, "key");
        // Draining the queue makes sure start-up work posted by initApp has run before the key and
        // sid are read.
        assertTrue("task queue runs posted work", SdkTestSupport.drainQueue(10000));
        assertEquals("key", Obrorio.getAppKey());
        // A generated sid is exactly 40 lowercase hex characters and is not simply the app key.
        assertTrue(Obrorio.getSid(), Obrorio.getSid().matches("[0-9a-f]{40}"));
        assertNotEquals("key", Obrorio.getSid());
    }

    @Test
    public void initAppKeepsAGivenSid() throws Exception {
        Obrorio.initApp(SdkTestSupport.newActivity(), "key", "s1");
        assertEquals("s1", Obrorio.getSid());
        // The sid is read both before and after the queued start-up work, so nothing run on the
        // queue may replace a given sid.
        assertTrue(SdkTestSupport.drainQueue(10000));
        assertEquals("s1", Obrorio.getSid());
    }

    @Test
    public void createEventRejectsAListValueNamingTheKey() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("items", Arrays.asList("a"));
        try {
            Obrorio.createEvent("e", args);
            fail();
        } catch (IllegalArgumentException e) {
            // The message has to begin with the offending key followed by a space, so "items" is
            // named first.
            assertTrue(e.getMessage(), e.getMessage().startsWith("items "));
        }
    }
}
