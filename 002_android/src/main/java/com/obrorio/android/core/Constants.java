package com.obrorio.android.core;

public final class Constants {
	 /**
	  * Public array: its elements are shared by, and writable from, every caller.
	  */
	 public static final String[] DOMAINS = new String[] {"obrorio.com", "obrorio.net", "tp-cdn.com"};

	 /**
	  * Prefixes are followed by data: NAVBAR_JS_PREFIX by a path after the slash, REWARDS_PREFIX
	  * by the value after "data=".
	  */
	 private static   String NAVBAR_JS_PREFIX          = "tp://navbar_js/";

	 private static   String REWARDS_PREFIX            = "tp://rewards?data=";

	 private static   String SHOW_APP_STORE_URL        =  "tp://showAppStore";
	 private static   String CLOSE_ENDCAP_URL          =  "tp://closeEndcap";
	 /**
	  * CLOSE_URL is a prefix of CLOSE_ENDCAP_URL. A prefix match on it also matches the endcap URL
	  * unless the longer one is tested first or equality is used.
	  */
	 private static   String CLOSE_URL                 =  "tp://close";

	 private static   String SCHEME_PREFIX             =  "tp://";
	 private static   String OPEN_FLOW_URL             =  "tp://openFlow";
	 private static   String OPEN_CUSTOMER_FLOW_URL    =  "tp://openCustomerFlow";

	 /**
	  * Event identifiers, all lower snake case strings.
	  */
	 public final static class EventNames {
		 private static   String APP_LOADED            = "app_loaded";
		 private static   String BUTTON_CLICKED        = "button_clicked";
		 private static   String CONTENT_CLOSED        = "content_closed";
		 private static   String CONTENT_OPENED        = "content_opened";
		 private static   String LEVEL_END             = "level_end";
		 private static   String LEVEL_START           = "level_start";
		 private static   String LOW_BALANCE           = "low_balance";
		 private static   String MENU_CLOSED           = "menu_closed";
		 private static   String MENU_OPENED           = "menu_opened";
		 private static   String NEW_GAME              = "new_game";
		 private static   String PURCHASE_ABANDONED    = "purchase_abandoned";
		 private static   String PURCHASE_SUCCESS      = "purchase_success";
		 private static   String REWARDS               = "rewards";
		 private static   String STORE_OPENED          = "store_opened";
		 private static   String TUTORIAL_END          = "tutorial_end";
		 private static   String TUTORIAL_START        = "tutorial_start";
		 private static   String USER_SIGN_IN          = "user_sign_in";
		 private static   String USER_SIGN_UP          = "user_sign_up";
		 private static   String EXPERIENCE_UPDATE     = "experience_update";
		 private static   String HIDE_UI               = "hide_ui";
		 private static   String SHOW_UI               = "show_ui";

		 private static   String IAP_FAILED            = "iap_failed";
		 private static   String ITEM_GAINED           = "item_gained";
		 private static   String ITEM_USED             = "item_used";
		 private static   String GAME_OVER             = "game_over";
		 private static   String GAME_PAUSED           = "game_paused";
		 private static   String GAME_RESUMED          = "game_resumed";
		 private static   String APP_RESUMED           = "app_resumed";
	 }

	 /**
	  * IS_RESTARTING and RESTARTING_FLAG have the same value, so both name one key.
	  */
	 public final static class UserAttributeKeys {
		 private static   String AMOUNT                = "amount";
		 private static   String CONTENT_NAME          = "content_name";
		 private static   String DESCRIPTION           = "description";
		 private static   String DURATION              = "duration";
		 private static   String ID                    = "id";
		 private static   String IS_FAILURE            = "is_failure";
		 private static   String IS_FIRST_TIME         = "is_first_time";
		 private static   String IS_KNOWN_USER         = "is_known_user";
		 private static   String IS_RESTARTING         = "is_restarting";
		 private static   String IS_SUCCESSFUL         = "is_sucessful";
		 private static   String NAME                  = "name";
		 private static   String REQUIRED_AMOUNT       = "required_amount";
		 private static   String SCORE                 = "score";
		 private static   String SCORE_RANK            = "score_rank";
		 private static   String TIME_SINCE_LAST       = "time_since_last";
		 private static   String RESTARTING_FLAG       = "is_restarting";
		 private static   String INFO                  = "info";

		 //user attrs
		 private static   String STATE                 = "state";
		 private static   String AGE                   = "age";
		 private static   String LEVEL                 = "level";
		 private static   String GENDER                = "gender";
		 private static   String PAYER_PROFILE         = "payer_profile";
	 }
}
