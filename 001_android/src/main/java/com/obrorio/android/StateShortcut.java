/*
 * Builds a low-balance event through the manager, and reads and writes custom params, age, gender
 * and per-currency balance in the manager's root config. Every read and write holds the manager's
 * monitor, so they cannot interleave with each other or with other code locking the same manager.
 * The Gender enum pairs each value with one character for URLs and one for config, and maps config
 * characters back to values.
 */
package com.obrorio.android;

import com.obrorio.android.logger.Logger;

import java.util.HashMap;
import java.util.Map;

public class StateShortcut extends Shortcut {

    public static enum Gender {
        MALE('2', 'M'),
        FEMALE('1', 'F'),
        UNKNOWN('0', 'U');

        private final char urlChar;
        private final char configChar;

        Gender(char urlChar, char configChar) {
            this.urlChar = urlChar;
            this.configChar = configChar;
        }

        public char getUrlChar() {
            return urlChar;
        }

        public char getConfigChar() {
            return configChar;
        }

        /**
         * Matches on configChar only and is case-sensitive: 'F' gives FEMALE, while 'f' or the URL
         * char '1' match nothing, so an error is logged and UNKNOWN returned; null is never
         * returned.
         */
        public static Gender resolve(char c) {
            Gender[] values = Gender.values();
            for (Gender g : values) {
                if (g.getConfigChar() == c) {
                    return g;
                }
            }

            Logger.getRootLogger().createChildLogger(UNKNOWN).e(String.format("Can't resolve '%c' to gender", c));
            return UNKNOWN;
        }
    }

    public StateShortcut(BaseObrorioManager manager) {
        super(manager);
    }

    /**
     * Only builds the event with keys name, amount and required_amount; nothing is fired. Null
     * amounts are stored as null values, which HashMap allows.
     */
    public ObrorioEvent eventLowBalance(String rewardId, Integer amount, Integer requiredAmount) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", rewardId);
        info.put("amount", amount);
        info.put("required_amount", requiredAmount);
        return createEvent("low_balance", info);
    }

    public void setCustomParam(String key, String value) {
        synchronized (manager) {
            manager.rootConfig.getStateCustomParamsConfig().setCustomParam(key, value);
        }
    }

    public String getCustomParam(String key) {
        synchronized (manager) {
            return manager.rootConfig.getStateCustomParamsConfig().getCustomParam(key);
        }
    }

    public void setAge(Integer age) {
        synchronized(manager) {
            manager.rootConfig.getStateExtendedApiConfig().setAge(age);
        }
    }

    public Integer getAge() {
        synchronized(manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getAge();
        }
    }

    public void setGender(Gender gender) {
        synchronized(manager) {
            manager.rootConfig.getStateExtendedApiConfig().setGender(gender);
        }
    }

    public Gender getGender(){
        synchronized(manager){
            return manager.rootConfig.getStateExtendedApiConfig().getGender();
        }
    }

    public void setBalance(String currency, int amount) {
        synchronized(manager){
            manager.rootConfig.getStateExtendedApiConfig().setBalance(currency, amount);
        }
    }

    public int getBalance(String currency) {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getBalance(currency);
        }
    }
}
