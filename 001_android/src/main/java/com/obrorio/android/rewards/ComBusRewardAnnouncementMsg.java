/*
 * Parses a "rewards_available" command bus message into a map from numeric completion id to
 * completion type. Parsing happens in the constructor. A missing "completion_ids" object or a
 * non-numeric key is logged rather than thrown. subscribe registers with a Router and builds a new
 * message from each delivered body before passing it to the delegate.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.combus.ComBusMsg;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command bus messages, msgType = rewards_available
 *
 * {
 *     "completion_ids": {
 *		 "456":"e",
 *		 "123":"f"}
 * }
 */
public class ComBusRewardAnnouncementMsg extends ComBusMsg
{
	public static interface Delegate
	{
		void gotMessage(ComBusRewardAnnouncementMsg msg);
	}

	public static enum CompletionType
	{
		Enqueued("e"), ForceEnqueued("f");

		String value;

		CompletionType(String value)
		{
			this.value = value;
		}

		/**
		 * Linear search over the codes. Returns null for an unknown or null value.
		 */
		static CompletionType resolve(String value)
		{
			for (CompletionType t : values())
				if (t.value.equals(value))
					return t;

			return null;
		}
	}

	private static final String TYPE_REWARD_AVAILABLE = "rewards_available";
	private static final String KEY_COMPLETION_IDS = "completion_ids";
	private static final String KEY_ANNOUNCE = "announce";

	private Logger logger = Logger.getRootLogger().createChildLogger(this);
	private HashMap<Long, CompletionType> completionIds = new HashMap<Long, CompletionType>();

	public ComBusRewardAnnouncementMsg(String type, JSONObject body)
	{
		super(type, body);

		try
		{
			// A missing or non-object value throws JSONException and leaves the map empty.
			JSONObject obj = body.getJSONObject(KEY_COMPLETION_IDS);

			Iterator<String> i = obj.keys();

			while (i.hasNext())
			{
				String key = i.next();
				// A non-numeric key ends the loop. Entries parsed before it are kept.
				long id = Long.parseLong(key);
				String val = obj.getString(key);
				CompletionType ctype = CompletionType.resolve(val);

				// An unknown code such as "x" is stored as Enqueued.
				if (ctype == null)
				{
					logger.e("unable to resolve " + val + " to CompletionType, use enqueue");
					ctype = CompletionType.Enqueued;
				}

				completionIds.put(id, ctype);
			}
		}
		catch (JSONException e)
		{
			logger.e(e);
		}
		catch (NumberFormatException e)
		{
			logger.e(e);
		}
	}

	public HashMap<Long, CompletionType> getCompletionIds()
	{
		// Returns a new map, so callers cannot change the message's own entries.
		return new HashMap<Long, CompletionType>(completionIds);
	}

	public static void subscribe(Router router, final Delegate delegate)
	{
		router.registerForMessage(TYPE_REWARD_AVAILABLE, new Router.Delegate()
			{
				@Override
				public void gotMessage(String messageType, JSONObject messageBody)
				{
					delegate.gotMessage(new ComBusRewardAnnouncementMsg(messageType, messageBody));
				}
			});
	}

}
