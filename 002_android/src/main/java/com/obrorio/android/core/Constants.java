package com.obrorio.android.core;

public final class Constants {
	 public static final String[] DOMAINS = new String[] {"obrorio.com", "obrorio.net", "tp-cdn.com"};

	 /**
	  * NAVBAR_JS_PREFIX ends in "/" and REWARDS_PREFIX ends in "data=", so each marks the start of
	  * a longer URL that carries a payload after it.
	  */
	 public static final String NAVBAR_JS_PREFIX          = "tp://navbar_js/";

	 public static final String REWARDS_PREFIX            = "tp://rewards?data=";

	 public static final String SHOW_APP_STORE_URL        =  "tp://showAppStore";
	 public static final String CLOSE_ENDCAP_URL          =  "tp://closeEndcap";
	 public static final String CLOSE_URL                 =  "tp://close";

	 /**
	  * Every other tp constant in this class begins with this scheme string, so it can be used to
	  * recognise any of them before looking at the rest.
	  */
	 public static final String SCHEME_PREFIX             =  "tp://";
	 public static final String OPEN_FLOW_URL             =  "tp://openFlow";
	 public static final String OPEN_CUSTOMER_FLOW_URL    =  "tp://openCustomerFlow";

	 /**
	  * Event names are lower-case words joined by underscores; the last block, from IAP_FAILED on,
	  * follows the same pattern.
	  */
	 public final static class EventNames {
		 public static final String APP_LOADED            = "app_loaded";
		 public static final String BUTTON_CLICKED        = "button_clicked";
		 public static final String CONTENT_CLOSED        = "content_closed";
		 public static final String CONTENT_OPENED        = "content_opened";
		 public static final String LEVEL_END             = "level_end";
		 public static final String LEVEL_START           = "level_start";
		 public static final String LOW_BALANCE           = "low_balance";
		 public static final String MENU_CLOSED           = "menu_closed";
		 public static final String MENU_OPENED           = "menu_opened";
		 public static final String NEW_GAME              = "new_game";
		 public static final String PURCHASE_ABANDONED    = "purchase_abandoned";
		 public static final String PURCHASE_SUCCESS      = "purchase_success";
		 public static final String REWARDS               = "rewards";
		 public static final String STORE_OPENED          = "store_opened";
		 public static final String TUTORIAL_END          = "tutorial_end";
		 public static final String TUTORIAL_START        = "tutorial_start";
		 public static final String USER_SIGN_IN          = "user_sign_in";
		 public static final String USER_SIGN_UP          = "user_sign_up";
		 public static final String EXPERIENCE_UPDATE     = "experience_update";
		 public static final String HIDE_UI               = "hide_ui";
		 public static final String SHOW_UI               = "show_ui";

		 public static final String IAP_FAILED            = "iap_failed";
		 public static final String ITEM_GAINED           = "item_gained";
		 public static final String ITEM_USED             = "item_used";
		 public static final String GAME_OVER             = "game_over";
		 public static final String GAME_PAUSED           = "game_paused";
		 public static final String GAME_RESUMED          = "game_resumed";
		 public static final String APP_RESUMED           = "app_resumed";
	 }

	 /**
	  * Keys for the values attached to an event or a user. The string value is the key itself, so
	  * it must match exactly, letter for letter.
	  */
	 public final static class UserAttributeKeys {
		 public static final String AMOUNT                = "amount";
		 public static final String CONTENT_NAME          = "content_name";
		 public static final String DESCRIPTION           = "description";
		 public static final String DURATION              = "duration";
		 public static final String ID                    = "id";
		 public static final String IS_FAILURE            = "is_failure";
		 public static final String IS_FIRST_TIME         = "is_first_time";
		 public static final String IS_KNOWN_USER         = "is_known_user";
		 public static final String IS_RESTARTING         = "is_restarting";
		 public static final String IS_SUCCESSFUL         = "is_sucessful";
		 public static final String NAME                  = "name";
		 public static final String REQUIRED_AMOUNT       = "required_amount";
		 public static final String SCORE                 = "score";
		 public static final String SCORE_RANK            = "score_rank";
		 public static final String TIME_SINCE_LAST       = "time_since_last";
		 /**
		  * RESTARTING_FLAG has the same value as IS_RESTARTING, so both constants name one and the
		  * same key.
		  */
		 public static final String RESTARTING_FLAG       = "is_restarting";
		 public static final String INFO                  = "info";

		 //user attrs
		 public static final String STATE                 = "state";
		 /**
		  * AGE, LEVEL, GENDER and PAYER_PROFILE sit with STATE in the user-attribute group,
		  * separate from the event-attribute keys above.
		  */
		 public static final String AGE                   = "age";
		 public static final String LEVEL                 = "level";
		 public static final String GENDER                = "gender";
		 public static final String PAYER_PROFILE         = "payer_profile";
	 }
}
