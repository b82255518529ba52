package com.obrorio.android;

import com.obrorio.android.logging.Logger;
import com.obrorio.android.user.PreferenceConfig;
import com.obrorio.android.user.UserProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Facade over the user profile and custom params held in controller.config. Every accessor locks
 * on controller, so calls from different threads through this object run one at a time.
 */
public class State extends EventFactoryBase {

	/**
	 * Each gender carries three fixed codes: an int, a char for URLs and a char for config. The
	 * resolve methods map codes back to the constant.
	 */
	public static enum Gender {
        UNKNOWN (0, '0', 'U'),
        FEMALE (1, '1', 'F'),
        MALE (2, '2', 'M');

		private final int intValue;
        private final char urlChar;
        private final char configChar;

        Gender(int intValue, char urlChar, char configChar) {
            this.intValue = intValue;
            this.urlChar = urlChar;
            this.configChar = configChar;
        }

		public final int getIntValue() {
            return intValue;
        }

        public final char getUrlChar() {
            return urlChar;
        }

		public final char getConfigChar() {
			return configChar;
		}

        /**
         * Matching is exact and case-sensitive: 'F' gives FEMALE, but 'f' logs an error and gives
         * UNKNOWN instead of throwing.
         */
        public static Gender resolve(char configChar) {
            for (Gender gender : Gender.values()) {
                if (gender.getConfigChar() == configChar) {
                    return gender;
                }
            }

            Logger.getRoot().forObject(UNKNOWN).error(String.format("Can't resolve '%c' to gender", configChar));
            return UNKNOWN;
        }

        /**
         * For example 2 gives MALE, while 7 logs an error and gives UNKNOWN.
         */
        public static Gender resolve(int value) {
            for (Gender gender : Gender.values()) {
                if (gender.getIntValue() == value) {
                    return gender;
                }
            }

            Logger.getRoot().forObject(UNKNOWN).error(String.format("Can't resolve '%d' to gender", value));
            return UNKNOWN;
        }
    }

	/**
	 * The int codes 0 to 3 live in both getIntValue and resolve(int), so a new constant must be
	 * added to both.
	 */
	public static enum PayerProfile {

        UNKNOWN ("unknown"),
		NONPAYER ("non-payer"),
		PAYER ("payer"),
        WHALE ("whale");
		
		private String value;

		PayerProfile(String val) {
			value = val;
		}

		public final String getValue() {
			return value;
		}

        /**
         * Codes follow the string value, not the ordinal, so reordering the constants keeps WHALE
         * at 3. Anything unmatched, including UNKNOWN, gives 0.
         */
        public final int getIntValue() {
            if (value.equals(NONPAYER.getValue())) {
                return 1;
            }
            else if (value.equals(PAYER.getValue())) {
                return 2;
            }
            else if (value.equals(WHALE.getValue())) {
                return 3;
            }
            else {
                return 0;
            }
        }

        /**
         * Exact, case-sensitive match: "payer" gives PAYER, while "Payer" or null logs an error
         * and gives UNKNOWN.
         */
        public static PayerProfile resolveByValue(String value) {
            for (PayerProfile prof : PayerProfile.values()) {
                if (prof.getValue().equals(value)) {
                    return prof;
                }
            }

            Logger.getRoot().forObject(UNKNOWN).error(String.format("Can't resolve '%s' to PayerProfile", value));
            return UNKNOWN;
        }

        /**
         * Unlike resolveByValue, an unknown code such as 9 returns UNKNOWN without logging.
         */
        public static PayerProfile resolve(int intValue) {
            switch (intValue) {
                case 1: return NONPAYER;
                case 2: return PAYER;
                case 3: return WHALE;
                default: return UNKNOWN;
            }
        }
	}

	protected State(SdkController sdk_) {
        super(sdk_);
    }

    /**
     * Retrieves previously stored payer profile. This method is thread-safe.
     * @return current payer profile
     */
	public PayerProfile getPayerProfile() {
		synchronized(controller) {
			return controller.config.getUserProfile().getPayerProfile();
		}
	}

    /**
     * Caches the specified payer profile in preferences. Previously stored payer profile
     * will be overwritten. This method is thread-safe
     * @param value payer profile to store
     */
	public void setPayerProfile(PayerProfile value) {
		synchronized(controller) {
            UserProfile profile = controller.config.getUserProfile();
            profile.setPayerProfile(value);
        }
	}

    /**
     * Retrieves previously stored user level from preferences
     * @return current level
     */
	public Integer getLevel() {
		synchronized(controller) {
            return controller.config.getUserProfile().getLevel();
        }
	}

    /**
     * Caches the specified user level in preferences. Previously stored level will be overwritten
     * @param value user level to store
     */
	public synchronized void setLevel(final int value) {
		synchronized(controller) {
            controller.config.getUserProfile().setLevel(value);
        }
	}
	
	/**
	 * Creates a new event of `Low Balance` type. This is a shortcut for Obrorio.createEvent("low_balance", EventParams)
     * @param name virtual currency name
     * @param amount current user's balance
     * @param requiredAmount amount of virtual currency needed to proceed with target app feature
	 * @return new `Low Balance` event
	 */
	public ObrorioEvent eventLowBalance(String name, Integer amount, Integer requiredAmount) {
		// The arguments go straight to the inherited createEvent, not through the null and type
		// checks in Obrorio.createEvent, so a null amount is passed on as is.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("name", name);
		args.put("amount", amount);
		args.put("required_amount", requiredAmount);
		return createEvent("low_balance", args);
	}
	
	/**
     * Caches custom parameter in preferences. Previously stored values will be overwritten.
     * This method is thread-safe
	 * @param key name of the parameter
	 * @param value value of the parameter
	 */
	public void setCustomParam(String key, String value) {
		synchronized (controller) {
            controller.config.getCustomParams().setValue(key, value);
        }
	}

    /**
     * Retrieves custom parameter from preferences.
     * @param key name of the parameter
     * @return parameter value
     */
	public String getCustomParam(final String key) {
		synchronized(controller) {
            return controller.config.getCustomParams().getValue(key);
        }
	}

    /**
     * Creates Map with all stored custom parameters and their values
     * @return Map<String,String> with custom parameters and their values
     */
	@SuppressWarnings("rawtypes")
	public Map allCustomParams() {
        // The copy is made under the lock and returned detached. Changes to it are not written
        // back, and later writes do not show in it.
        Map res;
        synchronized (controller) {
            res = new HashMap();
            PreferenceConfig customParams = controller.config.getCustomParams();
            for (String key : customParams.getKeys()) {
                res.put(key, customParams.getValue(key));
            }
        }
        return res;
	}

    /**
     * Creates Map with all stored balances. Keys are balance names and values are balance values.
     * Values are formatted as Strings.
     * @return Map<String,String> with all stored balances
     */
	@SuppressWarnings("rawtypes")
	public Map allBalances() {
        Map res;
        synchronized (controller) {
            res = new HashMap();
            UserProfile profile = controller.config.getUserProfile();
            for (String key : profile.getBalanceEntries()) {
                // Each balance becomes its decimal text, for example 150 becomes "150".
                res.put(key, new StringBuilder().append(profile.getBalance(key)).toString());
            }
        }
        return res;
	}

    /**
     * Caches user age in preferences. Previously stored age will be overwritten.
     * This method is thread-safe
     * @param age user age
     */
	public void setAge(Integer age) {
		synchronized(controller) {
            // Unboxing a null age throws NullPointerException before anything is stored.
            controller.config.getUserProfile().setAge(age.intValue());
        }
	}

    /**
     * Retrieves current user age from preferences.
     * @return user age
     */
	public Integer getAge() {
        synchronized(controller) {
		    return controller.config.getUserProfile().getAge();
        }
	}

    /**
     * Caches user gender in preferences. Previously stored gender will be overwritten.
     * This method is thread-safe
     * @param gender user gender
     */
	public void setGender(Gender gender) {
		synchronized(controller) {
            controller.config.getUserProfile().setGender(gender);
        }		
	}

    /**
     * Retrieves user gender
     * @return user gender
     */
	public Gender getGender() {
        synchronized(controller) {
		    return controller.config.getUserProfile().getGender();
        }
	}

    /**
     * Caches the balance of the specified virtual currency.
     * Previous values for specified name will be overwritten.
     * This method is thread-safe
     * @param vcName name of virtual currency
     * @param amount current user's balance
     */
	public void setBalance(String vcName, int amount) {
        synchronized (controller) {
            controller.config.getUserProfile().setBalance(vcName, amount);
        }

	}

    /**
     * Retrieves user balance of <code>vcName</code> stored in preferences
     * This method is thread-safe
     * @param vcName name of virtual currency
     * @return user balance
     */
	public int getBalance(String vcName) {
        synchronized (controller) {
            return controller.config.getUserProfile().getBalance(vcName);
        }
	}
}
