/*
 * Bus message whose type is itself a configuration scope name; the scope is resolved once, when
 * the message is built. registerHandlers sends messages named after the DEFAULT_CONFIG, APP_CONFIG
 * and USER_CONFIG scopes to one listener, and isKnownConfigType accepts any name that
 * ConfigScope.current resolves.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.messaging.BeaconScheduler;
import com.obrorio.android.messaging.ComBusMessage;
import com.obrorio.android.storage.MessageListener;

import org.json.JSONObject;

final class ConfigTypeUpdateCommand extends ComBusMessage {

	private ConfigManager.ConfigScope configType;

    public ConfigTypeUpdateCommand(final String type, final JSONObject body) {
		super(type, body);
        // The scope is the one the message type names.
        this.configType = ConfigManager.ConfigScope.current(type);
    }

    /**
     * Null when the type names no scope, which is the case isKnownConfigType rejects.
     */
    public final ConfigManager.ConfigScope getConfigScope() {
        return this.configType;
    }

    public static void registerHandlers(final BeaconScheduler.MessageDispatcher dispatcher, final MessageListener listener) {
        dispatcher.addHandler(ConfigManager.ConfigScope.DEFAULT_CONFIG.toString(), listener);
        dispatcher.addHandler(ConfigManager.ConfigScope.APP_CONFIG.toString(), listener);
        dispatcher.addHandler(ConfigManager.ConfigScope.USER_CONFIG.toString(), listener);
    }

    private JSONObject getConfigJson() {
		// The message body is the configuration JSON itself.
		return this.getBody();
	}

	public static boolean isKnownConfigType(final String configType) {
        return ConfigManager.ConfigScope.current(configType) != null;
	}
}
