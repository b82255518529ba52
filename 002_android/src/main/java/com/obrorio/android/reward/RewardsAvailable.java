/*
 * Parses a "rewards_available" bus message into a map from completion id to CompletionType and
 * hands it on to a RewardFlowManager's scheduler. register attaches a handler to a
 * MessageDispatcher. Each message builds a RewardsAvailable, whose constructor parses the
 * "completion_ids" object, and the RewardsListener then posts a RewardAvailabilityTask carrying
 * itself and the message to the scheduler.
 */
package com.obrorio.android.reward;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.BeaconScheduler.MessageDispatcher;
import com.obrorio.android.messaging.ComBusMessage;
import com.obrorio.android.storage.MessageListener;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message carrying the completion ids of available rewards
 */
public final class RewardsAvailable extends ComBusMessage {
    private static final String REWARDS_AVAILABLE = "rewards_available";
    private Logger log = Logger.getRoot().forObject(this);
    private static final String COMPLETION_IDS = "completion_ids";
    private HashMap completions = new HashMap<Long, CompletionType>();
    private static final String ANNOUNCE = "announce";

    public enum CompletionType {
        /**
         * Codes "e" and "f" are the values sent in the message body; fromCode returns null for any
         * other code.
         */
        Enqueued("e"), ForceEnqueued("f");
        private String code;
        CompletionType(String code) {
            this.code = code;
        }
        static CompletionType fromCode(String code) {
            for (CompletionType ct : CompletionType.values())
                if (ct.code.equals(code))
                    return ct;
            return null;
        }
    };

    public RewardsAvailable(String messageType, JSONObject messageBody) {
        super(messageType, messageBody);

        // Example: {"12":"f","13":"x"} maps 12 to ForceEnqueued and 13 to Enqueued, with an error
        // logged for 13. A non-numeric key or a missing object ends parsing with the exception
        // logged, keeping the entries already added.
        try {
            JSONObject cids = messageBody.getJSONObject(COMPLETION_IDS);
            for (Iterator it = cids.keys(); it.hasNext();) {
                String keyStr = (String) it.next();
                Long id = Long.parseLong(keyStr);
                String action = cids.getString(keyStr);
                CompletionType ct = CompletionType.fromCode(action);
                if (ct == null) {
                    log.error("unable to resolve " + action + " to CompletionType, use enqueue");
                    ct = CompletionType.Enqueued;
                }
                completions.put(id, ct);
            }
        } catch (JSONException e) {
            log.logThrowable(e);
        } catch (NumberFormatException nfe) {
            log.logThrowable(nfe);
        }
    }

    /**
     * Returns a new map, so callers cannot change this message's entries; the ids and types
     * themselves are shared.
     */
    public HashMap getCompletions() { return new HashMap(completions); }

    static public class RewardsListener {
        final RewardFlowManager listener;
        public void onRewardsAvailable(RewardsAvailable ra) {
            RewardFlowManager.getScheduler().post(new RewardAvailabilityTask(this, ra));
        }
        RewardsListener(RewardFlowManager listener) {
            this.listener = listener;
        }
    }

    /**
     * Only messages of type "rewards_available" reach this handler, and each one is wrapped in a
     * new RewardsAvailable before reaching the listener.
     */
    static public void register(MessageDispatcher md, final RewardsListener l) {
        md.addHandler(REWARDS_AVAILABLE, new MessageListener() {
            public void onMessage(String messageType, JSONObject messageBody) {
                l.onRewardsAvailable(new RewardsAvailable(messageType, messageBody));
            }
        });
    }
}
