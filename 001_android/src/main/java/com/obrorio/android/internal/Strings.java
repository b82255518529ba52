package com.obrorio.android.internal;

/**
 * Collection of common strings and constants
 *
 * 
 *
 */
public class Strings {
	/** Obrorio domains */
	public static final String[] TP_DOMAINS = new String[] { "obrorio.com",
			"obrorio.net", "tp-cdn.com" };
	
	public static final String COMMAND_PREFIX_OW_TO_NAVIGATION_BAR = "tp://navbar_js/"; 
	public static final String COMMAND_PREFIX_REWARDS = "tp://rewards?data=";
	public static final String COMMAND_PREFIX_SHOW_APP_STORE = "tp://showAppStore";
	public static final String COMMAND_PREFIX_CLOSE_ENDCAP = "tp://closeEndcap";
	public static final String COMMAND_PREFIX_CLOSE = "tp://close";

	/**
	 * Event names are plain lowercase strings with words joined by underscores, grouped by the
	 * kind of event they describe.
	 */
	public static class EventName {

		// Screens
		public final static String MenuOpened = "menu_opened";
		public final static String MenuClosed = "menu_closed";

		public final static String ContentOpened = "content_opened";

		public final static String StoreOpened = "store_opened";
		
		public final static String ContentClosed= "content_closed";
		public final static String StorePurchaseAbandoned = "purchase_abandoned";
		public final static String StorePurchaseSuccess = "purchase_success";
		// App lifecycle
		public final static String AppLoaded = "app_loaded";
		public final static String NewGame = "new_game";
		public final static String UserSignIn = "user_sign_in";
		public final static String UserSignUp = "user_sign_up";

		public final static String AppResumed = "app_resumed";
		public final static String IAPFailed = "iap_failed";
		public final static String ExperienceUpdate = "experience_update";
		public final static String ButtonClicked = "button_clicked";
		public final static String LowBalance = "low_balance";
		public final static String Rewards = "rewards";

		public final static String GamePaused = "game_paused";
		public final static String GameResumed = "game_resumed";

		public final static String GameOver = "game_over";

		public final static String ShowUI = "show_ui";
		public final static String HideUI = "hide_ui";

		public final static String LevelStart = "level_start";
		public final static String LevelEnd = "level_end";

		public final static String ItemGained = "item_gained";
		public final static String ItemUsed = "item_used";

		public final static String TutorialStart = "tutorial_start";
		public final static String TutorialEnd = "tutorial_end";

	};

	/**
	 * Keys for values attached to an event, in the same lowercase underscore form as the event
	 * names.
	 */
	public static class EventKey {
		public final static String Id = "id";
		public final static String Amount = "amount";
		public final static String Duration = "duration";
		public final static String isRestarting = "is_restarting";
		public final static String RequiredAmount = "required_amount";
		public final static String Score = "score";
		public final static String ScoreRank = "score_rank";
		public final static String IsKnownUser = "is_known_user";
		public final static String IsFirstTime = "is_first_time";
		public final static String IsSuccessful = "is_sucessful";

		public final static String IsFailure = "is_failure";

		public final static String TimeSinceLast = "time_since_last";

		public final static String Name = "name";
		public final static String Description = "description";

		public final static String Info = "info";

		public final static String State = "state";

		public final static String Age = "age";
		public final static String Level = "level";

		public final static String Gender = "gender";
		public final static String PayerProfile = "payer_profile";

		public final static String ContentName = "content_name";

		/**
		 * Holds the same string as isRestarting, so either constant yields the same key.
		 */
		public final static String IsRestarting = "is_restarting";

	};
}
