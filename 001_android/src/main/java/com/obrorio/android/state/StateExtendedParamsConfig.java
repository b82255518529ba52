/*
 * Stores user profile values (age, gender, payer profile, level, per-currency balances) and visit
 * history in a JsonInterface node, each under its own top-level key. PATHS lists those keys, which
 * drives both isAffected and the filter cloneConfig uses. Visit start times and lengths live in
 * two arrays, each cut to its five newest entries whenever one is appended; HeartBeat appends one
 * of each per closed session.
 */
package com.obrorio.android.state;

import com.obrorio.android.CommerceShortcut;
import com.obrorio.android.StateShortcut;
import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class StateExtendedParamsConfig extends ComponentConfig {
    /**
     * The caps are equal, so the two arrays stay in step as long as appends come in pairs, as
     * HeartBeat's close command makes them.
     */
    private static final int MAX_TIMESTAMPS = 5;
    private static final int MAX_LENGTHS = 5;

    private static final String CONFIG_KEY_AGE = "age";
    private static final String CONFIG_KEY_GENDER = "gender";
    private static final String CONFIG_KEY_PAYER_PROFILE = "payer_profile";
    private static final String CONFIG_KEY_LEVEL = "level";
    private static final String CONFIG_KEY_BALANCE = "balance";
    private static final String CONFIG_USER_CREATION_TIME = "user_creation_time";
    private static final String CONFIG_VISIT_TIMESTAMPS = "visit_timestamps";
    private static final String CONFIG_VISIT_LENGTHS = "visit_lengths";

    /**
     * The node tree defining which parts of the config are persisted
     */
    public static final JSONObject PATHS;

    static {
        PATHS = new JSONObject();
        try {
            PATHS.put(CONFIG_KEY_AGE, new JSONObject());
            PATHS.put(CONFIG_KEY_GENDER, new JSONObject());
            PATHS.put(CONFIG_KEY_PAYER_PROFILE, new JSONObject());
            PATHS.put(CONFIG_KEY_LEVEL, new JSONObject());
            PATHS.put(CONFIG_KEY_BALANCE, new JSONObject());
            PATHS.put(CONFIG_USER_CREATION_TIME, new JSONObject());
            PATHS.put(CONFIG_VISIT_TIMESTAMPS, new JSONObject());
            PATHS.put(CONFIG_VISIT_LENGTHS, new JSONObject());
        } catch (JSONException e)
        {
            // never happens
            throw new RuntimeException(e);
        }
    }

    public static boolean isAffected(JSONObject changes, JSONObject causedBy) {
        // Walks every key in PATHS, so a key added there is covered with no separate check; it
        // returns at the first match.
        for (Iterator<String> it = PATHS.keys(); it.hasNext(); ) {
            String key = it.next();
            if (changes.has(key) || causedBy.has(key)) {
                return true;
            }
        }
        return false;
    }

    public StateExtendedParamsConfig(JsonInterface node) {
        super(node);
    }

    public synchronized Integer getAge() {
        // The null default lets an age that was never set read as null rather than a number such
        // as 0.
        return node.getInteger(CONFIG_KEY_AGE, null);
    }

    public synchronized void setAge(int age) {
        node.setInteger(CONFIG_KEY_AGE, age);
    }

    public synchronized StateShortcut.Gender getGender() {
        String defaultGenderStr = String.valueOf(StateShortcut.Gender.UNKNOWN.getConfigChar());
        String genderStr = node.getString(CONFIG_KEY_GENDER, defaultGenderStr);
        // Only the first character of the stored string is used; a missing key falls back to
        // UNKNOWN's config char before resolving.
        return StateShortcut.Gender.resolve(genderStr.charAt(0));
    }

    public synchronized void setGender(StateShortcut.Gender gender) {
        node.setString(CONFIG_KEY_GENDER, String.valueOf(gender.getConfigChar()));
    }

    public synchronized CommerceShortcut.PayerProfile getPayerProfile() {
        // A missing key reads as UNKNOWN's value, which is then resolved back to a PayerProfile.
        String payerProfileStr = node.getString(CONFIG_KEY_PAYER_PROFILE, CommerceShortcut.PayerProfile.UNKNOWN.getValue());
        return CommerceShortcut.PayerProfile.resolveByValue(payerProfileStr);
    }

    public synchronized void setPayerProfile(CommerceShortcut.PayerProfile payerProfile) {
        node.setString(CONFIG_KEY_PAYER_PROFILE, String.valueOf(payerProfile.getValue()));
    }

    public synchronized Integer getLevel() {
        return node.getInteger(CONFIG_KEY_LEVEL, null);
    }

    public synchronized void setLevel(int level) {
        node.setInteger(CONFIG_KEY_LEVEL, level);
    }

    public synchronized Set<String> getBalanceCurrencies() {
        // Balances are a nested object keyed by currency, and the "{}" default gives an empty
        // object when none is stored.
        JsonInterface balanceNode = node.getJson(CONFIG_KEY_BALANCE, "{}");
        return balanceNode.getKeys();
    }

    public synchronized String getBalancesAsJsonString() {
        return node.getJson(CONFIG_KEY_BALANCE, "{}").toJSONObject().toString();
    }

    public synchronized int getBalance(String currency) {
        // A currency with no stored entry reads as 0.
        return node.getJson(CONFIG_KEY_BALANCE, "{}").getInteger(currency, 0);
    }

    public synchronized void setBalance(String currency, int value) {
        JsonInterface balanceNode = node.getJson(CONFIG_KEY_BALANCE, "{}");
        balanceNode.setInteger(currency, value);
    }

    public Long getUserCreationTime() {
        // Null until first set; HeartBeat's start command tests for this so it writes the creation
        // time only once.
        return node.getLong(CONFIG_USER_CREATION_TIME, null);
    }

    public void setUserCreationTime(long userCreationTime) {
        node.setLong(CONFIG_USER_CREATION_TIME, userCreationTime);
    }

    public Long[] getVisitTimestamps() {
        return node.getArray(CONFIG_VISIT_TIMESTAMPS, new Long[] {}, Long.class);
    }

    public void addVisitTimestamp(long timestampSecs) {
        Long[] timestamps = getVisitTimestamps();
        // Copies into an array one element longer, puts the new value last, then cuts off the
        // oldest entries.
        Long[] newTimestamps = Arrays.copyOf(timestamps, timestamps.length + 1);
        newTimestamps[timestamps.length] = timestampSecs;

        // Example: stored [a,b,c,d,e] plus f gives six entries; copyOfRange(1, 6) keeps
        // [b,c,d,e,f].
        if (newTimestamps.length > MAX_TIMESTAMPS) {
            newTimestamps = Arrays.copyOfRange(newTimestamps, newTimestamps.length - MAX_TIMESTAMPS, newTimestamps.length);
        }

        // The whole array is written back, replacing the stored one.
        node.setArray(CONFIG_VISIT_TIMESTAMPS, newTimestamps);
    }

    public Integer[] getVisitLengths() {
        return node.getArray(CONFIG_VISIT_LENGTHS, new Integer[] {}, Integer.class);
    }

    public void addVisitLength(int lengthSecs) {
        Integer[] lengths = getVisitLengths();
        Integer[] newLengths = Arrays.copyOf(lengths, lengths.length + 1);
        newLengths[lengths.length] = lengthSecs;

        if (newLengths.length > MAX_LENGTHS) {
            // Same trimming as timestamps: only the last MAX_LENGTHS entries survive each append.
            newLengths = Arrays.copyOfRange(newLengths, newLengths.length - MAX_LENGTHS, newLengths.length);
        }

        node.setArray(CONFIG_VISIT_LENGTHS, newLengths);
    }

    @Override
    public JSONObject getPaths() {
        return PATHS;
    }

    public StateExtendedParamsConfig cloneConfig() {
        // The clone keeps only the keys in PATHS.
        return new StateExtendedParamsConfig(node.cloneFiltered(getPaths()));
    }
}
