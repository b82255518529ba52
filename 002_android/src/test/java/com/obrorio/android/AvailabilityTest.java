/*
 * Tests of event availability and offer data. setUp starts the app and waits until the server has
 * served /brain.js, so the script is at least requested before any test asks. Each test relies on
 * what the served config gives each event name: level_up, bonus, refresh and popup_offer have
 * flows, and quiet and unknown do not. Answers arrive through callbacks, so tests poll with
 * SdkTestSupport.waitFor instead of reading a value once.
 */
package com.obrorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event availability through the brain script, which the WebView stand-in runs. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    private StandIn standIn;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        standIn.startApp();
        // A non-null request means /brain.js was asked for within 15000 ms.
        assertTrue(SdkTestSupport.awaitRequest(standIn.server, "/brain.js", 15000) != null);
    }

    @After
    public void tearDown() {
        SdkTestSupport.shutdown();
        standIn.close();
    }

    /** Asks isAvailable until it answers expected, as an app polling its button would. */
    static boolean awaitAvailability(final ObrorioEvent event, final boolean expected) throws Exception {
        // A one-slot holder that the anonymous callback can write to.
        final Boolean[] answer = new Boolean[1];
        return SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll first checks the answer left by the previous ask, then asks again. The
                // first poll always asks and returns false, and if the callback stores true, the
                // next poll returns true. A wrong answer just leads to another ask.
                if (answer[0] != null && answer[0] == expected) {
                    return true;
                }
                event.isAvailable(new ObrorioEvent.IsAvailableCallback() {
                    public void isAvailableCallback(boolean available) {
                        answer[0] = available;
                    }
                });
                return false;
            }
        }, 15000);
    }

    @Test
    public void anEventWithAFlowIsAvailableAndShowsItsTouchpointInfo() throws Exception {
        ObrorioEvent event = Obrorio.createEvent("level_up");
        assertTrue(awaitAvailability(event, true));
        assertEquals("Level up offers", event.getTouchpointInfo().getMap().get("title"));
        assertEquals(1, event.getOfferCount());
    }

    @Test
    public void anEventWithoutAFlowIsNotAvailable() throws Exception {
        final ObrorioEvent quiet = Obrorio.createEvent("quiet");
        final ObrorioEvent unknown = Obrorio.createEvent("unknown");
        final List<Boolean> answers = new ArrayList<Boolean>();
        // the brain is loaded once a configured event is available
        assertTrue(awaitAvailability(Obrorio.createEvent("level_up"), true));
        // Both events are asked only after level_up is available, so both answers come from the
        // loaded script.
        for (ObrorioEvent event : new ObrorioEvent[] {quiet, unknown}) {
            event.isAvailable(new ObrorioEvent.IsAvailableCallback() {
                public void isAvailableCallback(boolean available) {
                    answers.add(available);
                }
            });
        }
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answers.size() == 2;
            }
        }, 10000));
        // Both answers are false, so the order in which the callbacks arrive does not matter.
        assertEquals("[false, false]", answers.toString());
        assertNull(quiet.getTouchpointInfo());
    }

    @Test
    public void theStatusListenerHearsHasOffersAndNoOffers() throws Exception {
        final List<TPEventStatus> heard = new ArrayList<TPEventStatus>();
        ObrorioEventStatusChangeListener listener = new ObrorioEventStatusChangeListener() {
            public void statusChanged(ObrorioEvent event, TPEventStatus status) {
                heard.add(status);
            }
        };
        ObrorioEvent levelUp = Obrorio.createEvent("level_up");
        assertTrue(awaitAvailability(levelUp, true));
        // The same listener goes on an event with offers and one without, so both statuses must be
        // heard within 10000 ms.
        levelUp.setOnStatusChange(listener);
        Obrorio.createEvent("quiet").setOnStatusChange(listener);
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains(TPEventStatus.HAS_OFFERS) && heard.contains(TPEventStatus.NO_OFFERS);
            }
        }, 10000));
    }

    @Test
    public void severalOffersAreWalkedAndTheTouchpointInfoFollows() throws Exception {
        final ObrorioEvent bonus = Obrorio.createEvent("bonus");
        assertTrue(awaitAvailability(bonus, true));
        // Traces the wrap-around: the count is 2 and the index starts at 0. nextOffer returns 1,
        // and nextOffer from 1 wraps to 0. previousOffer from 0 wraps to 1, and previousOffer from
        // 1 returns 0.
        assertEquals(2, bonus.getOfferCount());
        assertEquals(0, bonus.getOfferIndex());
        Set<Object> titles = new HashSet<Object>();
        titles.add(bonus.getTouchpointInfo().getMap().get("title"));
        assertEquals(1, bonus.nextOffer());
        assertEquals(1, bonus.getOfferIndex());
        titles.add(bonus.getTouchpointInfo().getMap().get("title"));
        // Collects the titles of both offers through a sorted set, so the check holds whichever
        // title comes first.
        assertEquals("[First, Second]", new java.util.TreeSet<Object>(titles).toString());
        assertEquals(0, bonus.nextOffer());
        assertEquals(1, bonus.previousOffer());
        assertEquals(0, bonus.previousOffer());
    }

    @Test
    public void invalidateMakesAChangedConfigCount() throws Exception {
        final ObrorioEvent bonus = Obrorio.createEvent("bonus");
        assertTrue(awaitAvailability(bonus, true));
        // the brain's ready signal, queued before its first answer, dirties every event once
        assertTrue(SdkTestSupport.drainQueue(5000));
        assertTrue(awaitAvailability(bonus, true));
        assertEquals(2, bonus.getOfferCount());
        // Changes the state the brain reads; without invalidate the cached answer of 2 offers is
        // still returned.
        Obrorio.state.setLevel(5);
        assertTrue(awaitAvailability(bonus, true));
        assertEquals("the answer is kept until invalidated", 2, bonus.getOfferCount());
        bonus.invalidate();
        // Each poll asks again, because the new count of 3 arrives only through a fresh answer
        // after invalidate.
        assertTrue(SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                awaitAvailability(bonus, true);
                return bonus.getOfferCount() == 3;
            }
        }, 10000));
    }

    @Test
    public void anAnswerIsAskedForAgainWhenItsTtlRunsOut() throws Exception {
        final ObrorioEvent refresh = Obrorio.createEvent("refresh");
        assertTrue(awaitAvailability(refresh, true));
        assertTrue(SdkTestSupport.drainQueue(5000));
        Obrorio.state.setLevel(5);
        // No invalidate here: the new count of 2 appears only because refresh's answer expires and
        // is asked for again by the SDK.
        assertTrue("the 3 s answer is asked for again by itself", SdkTestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return refresh.getOfferCount() == 2;
            }
        }, 10000));
    }
}
