/*
 * Bus message whose type is one of three fixed update names, each tied to one configuration scope.
 * isUpdateConfigName tests a name against them, getConfigScope maps the message's own type to
 * DEFAULT_CONFIG, APP_CONFIG or USER_CONFIG, and registerHandlers sends all three names to one
 * listener.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.messaging.BeaconScheduler;
import com.obrorio.android.messaging.ComBusMessage;
import com.obrorio.android.storage.MessageListener;

import org.json.JSONObject;

final class UpdateConfigCommand extends ComBusMessage {
    public UpdateConfigCommand(final String type, final JSONObject body) {
        super(type, body);
    }

    private static final String DEFAULT_CONFIG_UPDATE = "update_default_config";
    private static final String APP_CONFIG_UPDATE = "update_app_config";
    private static final String USER_CONFIG_UPDATE = "update_user_config";

    public static boolean isUpdateConfigName(final String name) {
        // The name is the receiver of equals, so a null name throws NullPointerException.
        return name.equals(UpdateConfigCommand.DEFAULT_CONFIG_UPDATE) || name.equals(UpdateConfigCommand.APP_CONFIG_UPDATE) || name.equals(UpdateConfigCommand.USER_CONFIG_UPDATE);
	}

	/**
	 * The constructor accepts any type, so this returns null for a type outside the three names.
	 */
	public final ConfigManager.ConfigScope getConfigScope() {
		if (this.getType().equals(UpdateConfigCommand.DEFAULT_CONFIG_UPDATE)) {
			return ConfigManager.ConfigScope.DEFAULT_CONFIG;
		} else if (this.getType().equals(UpdateConfigCommand.APP_CONFIG_UPDATE)) {
			return ConfigManager.ConfigScope.APP_CONFIG;
		} else if (this.getType().equals(UpdateConfigCommand.USER_CONFIG_UPDATE)) {
			return ConfigManager.ConfigScope.USER_CONFIG;
		}
		return null;
	}

    /**
     * All three names share one listener, which can tell them apart through getConfigScope.
     */
    public static void registerHandlers(final BeaconScheduler.MessageDispatcher dispatcher, final MessageListener listener) {
        dispatcher.addHandler(UpdateConfigCommand.DEFAULT_CONFIG_UPDATE, listener);
        dispatcher.addHandler(UpdateConfigCommand.APP_CONFIG_UPDATE, listener);
        dispatcher.addHandler(UpdateConfigCommand.USER_CONFIG_UPDATE, listener);
    }
}
