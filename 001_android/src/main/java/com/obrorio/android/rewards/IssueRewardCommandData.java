/*
 * Read-only view over a DummyJson node holding a reward issue command. It exposes the amount, the
 * comma-separated completion ids and the reward id.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.DummyJson;
import com.obrorio.android.logger.Logger;

/**
 * Command data for issuing a reward
 */
public class IssueRewardCommandData
{
	private static final String RESPONSE_KEY_AMOUNT = "amount";
	private static final String RESPONSE_KEY_COMPLETION_IDS = "completion_ids";
	private static final String RESPONSE_KEY_REWARD_ID = "reward_id";
	private DummyJson node;
	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	IssueRewardCommandData(DummyJson json)
	{
		node = json;
	}

	public int getAmount()
	{
		// -1 marks "not read as an integer", and the string form is then tried. Example: "25"
		// yields 25, and a missing key yields "-1", which is -1. A non-numeric string throws
		// NumberFormatException.
		int ret = node.getInteger(RESPONSE_KEY_AMOUNT, -1);

		if (ret == -1)
		{
			String strRet = node.getString(RESPONSE_KEY_AMOUNT, "-1");
			ret = Integer.parseInt(strRet);
		}

		return ret;
	}

	public long[] getCompletionIds()
	{
		// A missing or empty value gives an empty array.
		String ids = node.getString(RESPONSE_KEY_COMPLETION_IDS, "");
		if (ids.length() == 0)
			return new long[0];

		String[] split = ids.split(",");

		long[] ret = new long[split.length];

		for (int i = 0; i < split.length; i++)
		{
			try
			{
				// An unparsable part leaves its slot at 0, so the array length always equals the
				// number of parts. Example: "12,x,7" gives [12, 0, 7].
				ret[i] = Long.parseLong(split[i]);
			}
			catch (NumberFormatException ex)
			{
				logger.e("unable to parse completion_id " + split[i] + ", skip");
			}
		}

		return ret;
	}

	public String getRewardId()
	{
		return node.getString(RESPONSE_KEY_REWARD_ID, null);
	}

	@Override
	public String toString()
	{
		return node.toString();
	}

	public String toDebugString()
	{
		return node.toDebugString();
	}
}
