/*
 * Reads a reward's amount, completion ids and reward id from a ConfigJson, with parsing fallbacks,
 * and exposes the config's text forms.
 */
package com.obrorio.android.reward;

import com.obrorio.android.configuration.ConfigJson;
import com.obrorio.android.logging.Logger;

/**
 * Reward data backed by a configuration object
 */
public final class RewardData {
    private Logger log = Logger.getRoot().forObject(this);
    private static final String AMOUNT_KEY = "amount";
    private static final String COMPLETION_IDS_KEY = "completion_ids";
    private static final String REWARD_ID_KEY = "reward_id";

    private ConfigJson config;

    RewardData(ConfigJson config)
    {
        this.config = config;
    }

    public int getAmount()
    {
        // numeric or string
        int result = config.getInteger(AMOUNT_KEY, -1);
        // -1 is also the default, so a missing or string-typed amount falls through to parsing the
        // string form; a non-numeric string makes parseInt throw NumberFormatException.
        if(result == -1)
        {
            String amount = config.getString(AMOUNT_KEY, "-1");
            result = Integer.parseInt(amount);
        }

        return result;
    }

    public long[] getCompletionIds() {
        // Ids are stored as one comma-separated string; a missing or empty value gives an empty
        // array.
        String remapping = config.getString(COMPLETION_IDS_KEY, "");
        if (remapping.length() == 0)
            return new long[0];

        String[] values = remapping.split(",");
        // Entries that fail to parse stay 0 and keep their slot, so "5,x,7" yields [5, 0, 7].
        long[] result = new long[values.length];

        for(int i = 0; i < values.length; i++) {
            try {
                result[i] = Long.parseLong(values[i]);
            } catch (NumberFormatException nfe) {
                log.error("unable to parse completion_id " + values[i] + ", skip");
            }
        }

        return result;
    }

    public String getRewardId() {
        return config.getString(REWARD_ID_KEY, null);
    }

    @Override
    public String toString() {
        return config.toString();
    }

    public String getConfigString() {
        return config.toReadableJsonString();
    }
}
