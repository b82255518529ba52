/*
 * Wraps a combus message whose type is one of three configuration-update types. subscribe
 * registers one delegate for all three types, and getScope maps the message's type to the matching
 * Configuration.Scope.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.services.Router;

import org.json.JSONObject;

class ComBusDownloadConfigMsg extends ComBusMsg {
	private static final String UPDATE_DEFAULT_CONFIG = "update_default_config";
	private static final String UPDATE_APP_CONFIG = "update_app_config";
	private static final String UPDATE_USER_CONFIG = "update_user_config";

	public ComBusDownloadConfigMsg(String _type, JSONObject _msg) {
		super(_type, _msg);
	}

	public static boolean isValid(String _type, JSONObject _msg) {
		// Validity depends only on the type string, which must be non-null; _msg is not examined.
		return _type.equals(UPDATE_DEFAULT_CONFIG) || _type.equals(UPDATE_APP_CONFIG) || _type.equals(UPDATE_USER_CONFIG);
	}

	public static void subscribe(Router _router, Router.Delegate _delegate) {
		_router.registerForMessage(UPDATE_DEFAULT_CONFIG, _delegate);
		_router.registerForMessage(UPDATE_APP_CONFIG, _delegate);
		_router.registerForMessage(UPDATE_USER_CONFIG, _delegate);
	}

	public Configuration.Scope getScope() {
		if (getType().equals(UPDATE_DEFAULT_CONFIG))
			return Configuration.Scope.DEFAULT_CONFIG;
		else if (getType().equals(UPDATE_APP_CONFIG))
			return Configuration.Scope.APP_CONFIG;
		else if (getType().equals(UPDATE_USER_CONFIG))
			return Configuration.Scope.USER_CONFIG;
		// Any type other than the three constants yields null.
		return null;
	}
}
