package com.obrorio.android;

import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateCustomParamsConfig;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Information about the player
 *
 */
public class State extends Shortcut {

    /**
     * Predefined values of the player's payer type (optional).
     */
    public enum PayerProfile {
        /**
         * Identifies player's payer type as unknown.
         */
        UNKNOWN("unknown"),

        /**
         * Identifies player's payer type as non-paying.
         */
        NONPAYER("non-payer"),

        /**
         * Identifies player's payer type as a paying player.
         */
        PAYER("payer"),

        /**
         * Identifies player's payer type as whale (player who spends a lot).
         */
        WHALE("whale");

        /**
         * Text form of the profile. NONPAYER holds "non-payer", not its constant name, so name()
         * and valueOf() do not round-trip with this value.
         */
        private String value;

        private PayerProfile(String value) {
            this.value = value;
        }

        /**
         * Returns value of corresponding PayerProfile field
         *
         * @return value from corresponding PayerProfile field
         */
        public String getValue() {
            return value;
        }

        /**
         * Returns a corresponding PayerProfile constant for provided String,
         * if no constant is appropriate, returns UNKNOWN and logs error message
         *
         * @param s String to resolve to PayerProfile
         * @return corresponding PayerProfile constant or UNKNOWN
         */
        public static PayerProfile resolveByValue(String s) {
            // The match is exact and case-sensitive. "Payer" or a null s matches nothing, is
            // logged as an error and yields UNKNOWN.
            for (PayerProfile pp : PayerProfile.values()) {
                if (pp.getValue().equals(s)) {
                    return pp;
                }
            }
            Logger.getRootLogger().createChildLogger(PayerProfile.UNKNOWN).e(String.format("Can't resolve '%s' to PayerProfile", s));
            return PayerProfile.UNKNOWN;
        }

        /**
         * Returns a corresponding PayerProfile constant for provided int,
         * if no constant is appropriate, returns UNKNOWN
         *
         * @param payerProfile int to resolve to PayerProfile
         * @return corresponding PayerProfile constant or UNKNOWN
         */
        public static PayerProfile resolve(int payerProfile) {
            // Codes 1 to 3 map to NONPAYER, PAYER and WHALE. Zero and any other number give
            // UNKNOWN, without the error log that resolveByValue writes.
            switch (payerProfile) {
                case 1:
                    return PayerProfile.NONPAYER;
                case 2:
                    return PayerProfile.PAYER;
                case 3:
                    return PayerProfile.WHALE;
                default:
                    return PayerProfile.UNKNOWN;
            }
        }

        /**
         * Returns corresponding int value for {@code this}
         *
         * @return corresponding int value for {@code this}
         */
        public int getIntValue() {
            // Inverse of resolve(int), so every constant round-trips; UNKNOWN goes to 0 and back.
            // The lookup compares text values, so two constants sharing a value would share a
            // code.
            if (value.equals(PayerProfile.NONPAYER.getValue())) {
                return 1;
            } else if (value.equals(PayerProfile.PAYER.getValue())) {
                return 2;
            } else if (value.equals(PayerProfile.WHALE.getValue())) {
                return 3;
            } else {
                return 0;
            }
        }

    }

    /**
     * Predefined values of the player's gender (optional).
     */
    public enum Gender {
        /**
         * Identifies player's gender as unknown.
         */
        UNKNOWN(0, '0', 'U'),

        /**
         * Identifies player's gender as a female.
         */
        FEMALE(1, '1', 'F'),

        /**
         * Identifies player's gender as a male.
         */
        MALE(2, '2', 'M');

        /**
         * Each gender has three fixed forms; for example, FEMALE is 1, '1' and 'F'. resolve(char)
         * reads only the config letter, never the URL digit.
         */
        private final char urlChar;
        private final char configChar;
        private final int intValue;

        Gender(int intValue, char urlChar, char configChar) {
            this.intValue = intValue;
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
         * Returns a corresponding Gender constant for provided char,
         * if no constant is appropriate, returns UNKNOWN and logs error message
         *
         * @param c char to resolve to Gender
         * @return corresponding Gender constant or UNKNOWN
         */
        public static Gender resolve(char c) {
            // 'M' gives MALE, while 'm' or '2' is logged as an error and gives UNKNOWN.
            for (Gender gender : Gender.values()) {
                if (gender.getConfigChar() == c) {
                    return gender;
                }
            }
            Logger.getRootLogger().createChildLogger(Gender.UNKNOWN).e(String.format("Can't resolve '%c' to gender", c));
            return Gender.UNKNOWN;
        }

        /**
         * Returns a corresponding Gender constant for provided int,
         * if no constant is appropriate, returns UNKNOWN and logs error message
         *
         * @param gender int to resolve to Gender
         * @return corresponding Gender constant or UNKNOWN
         */
        public static Gender resolve(int gender) {
            // Valid codes are 0 to 2. Zero gives UNKNOWN without a log entry; any other number
            // logs an error and also gives UNKNOWN.
            for (Gender genderEnum : Gender.values()) {
                if (genderEnum.getIntValue() == gender) {
                    return genderEnum;
                }
            }
            Logger.getRootLogger().createChildLogger(Gender.UNKNOWN).e(String.format("Can't resolve '%d' to gender", gender));
            return Gender.UNKNOWN;
        }

        /**
         * Returns corresponding int value for {@code this}
         *
         * @return corresponding int value for {@code this}
         */
        public int getIntValue() {
            return intValue;
        }
    }

    public State(BaseObrorioManager manager) {
        super(manager);
    }

    /**
     * Every accessor here locks manager before touching manager.rootConfig, so it is serialized
     * with any other code that holds that lock.
     */
    public PayerProfile getPayerProfile() {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getPayerProfile();
        }
    }

    public void setPayerProfile(PayerProfile profile) {
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setPayerProfile(profile);
        }
    }

    public Integer getLevel() {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getLevel();
        }
    }

    /**
     * Sets the player's level
     *
     * @param level level to be set
     */
    public synchronized void setLevel(int level) {
        // Unlike the other accessors, this one holds the State monitor first and then manager.
        // Code that locks manager and then this State would take the two locks in the opposite
        // order.
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setLevel(level);
        }
    }

    /**
     * Creates a low_balance event.
     *
     * @param rewardId       Virtual currency name, that player reports that
     *                       his balance is low.
     * @param amount         Virtual currency amount, that player reports that
     *                       his balance is low for.
     * @param requiredAmount Amount required by the player
     * @return event instance with all parameters set
     */
    public ObrorioEvent eventLowBalance(String rewardId, Integer amount, Integer requiredAmount) {
        // The aggregates are named name, amount and required_amount. For example, ("gold", 5, 20)
        // reports a balance of 5 gold against 20 needed.
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("name", rewardId);
        info.put("amount", amount );
        info.put("required_amount", requiredAmount);
        return createEvent("low_balance", info);
    }

    /**
     * Sets user state custom param info
     *
     * @param key   custom param name
     * @param value custom param value
     */
    public void setCustomParam(String key, String value) {
        synchronized (manager) {
            manager.rootConfig.getStateCustomParamsConfig().setCustomParam(key, value);
        }
    }

    /**
     * Returns user state custom param info
     *
     * @param key custom param name
     * @return custom param value
     */
    public String getCustomParam(String key) {
        synchronized (manager) {
            return manager.rootConfig.getStateCustomParamsConfig().getCustomParam(key);
        }
    }


    /**
     * Returns a map of user state custom parameters,
     * where name of the param is key, and value is a custom param value
     *
     * @return set of custom param info
     */
    public Map<String, String> allCustomParams() {
        synchronized (manager) {
            // The map is a fresh copy built under the lock. Later parameter changes do not show in
            // it, and edits to it are not written back.
            Map<String, String> result = new HashMap<String, String>();
            StateCustomParamsConfig params = manager.rootConfig.getStateCustomParamsConfig();
            for (String custom : params.getCustomParamKeys()) {
                result.put(custom, params.getCustomParam(custom));
            }
            return result;
        }
    }

    /**
     * Returns a map of user state balances,
     * where name of the currency is key, and value is a balance amount
     *
     * @return map of user balances
     */
    public Map<String, String> allBalances() {
        synchronized (manager) {
            // Also a snapshot copy, built under the lock like allCustomParams.
            Map<String, String> result = new HashMap<String, String>();
            StateExtendedParamsConfig extendedAPI = manager.rootConfig.getStateExtendedApiConfig();
            for (String balanceName : extendedAPI.getBalanceCurrencies()) {
                // Amounts are turned into text by concatenation, so a balance of 150 becomes
                // "150".
                result.put(balanceName, "" + extendedAPI.getBalance(balanceName));
            }
            return result;
        }
    }

    /**
     * Sets the player's age
     *
     * @param age age to be set
     */
    public void setAge(Integer age) {
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setAge(age);
        }
    }

    /**
     * Returns user's age
     *
     * @return user's age
     */
    public Integer getAge() {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getAge();
        }
    }

    /**
     * Sets player's gender
     *
     * @param gender gender to be set
     */
    public void setGender(Gender gender) {
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setGender(gender);
        }
    }

    /**
     * Returns player's gender
     *
     * @return player's gender
     */
    public Gender getGender() {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getGender();
        }
    }

    /**
     * Sets user's balance for supplied currency
     *
     * @param currency name of the balance
     * @param amount   amount to be set
     */
    public void setBalance(String currency, int amount) {
        synchronized (manager) {
            manager.rootConfig.getStateExtendedApiConfig().setBalance(currency, amount);
        }
    }

    /**
     * Returns user balance for supplied currency
     *
     * @param currency name of the currency
     * @return amount of the specified currency user have
     */
    public int getBalance(String currency) {
        synchronized (manager) {
            return manager.rootConfig.getStateExtendedApiConfig().getBalance(currency);
        }
    }

}
