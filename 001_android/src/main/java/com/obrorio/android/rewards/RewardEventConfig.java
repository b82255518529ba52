/*
 * Event config that records completion ids in three arrays in its node: announced, issued and
 * ignored. Each add method appends one id to its array. Each getter reads the array as Long values
 * and returns it as a set, so repeated ids collapse. cloneConfig passes the null from getPaths to
 * cloneFiltered and keeps the same flow factory.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.events.EventConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class RewardEventConfig extends EventConfig
{
	private static final String CONFIG_KEY_COMPLETION_IDS_ANNOUNCED = "completion_ids_announced";
	private static final String CONFIG_KEY_COMPLETION_IDS_ISSUED = "completion_ids_issued";
	private static final String CONFIG_KEY_COMPLETION_IDS_IGNORED = "completion_ids_ignored";

	public RewardEventConfig(JsonInterface node, FlowFactory flowFactory)
	{
		super(node, flowFactory);
	}

	@Override
	public JSONObject getPaths()
	{
		return null;
	}

	public Set<Long> getAnnouncedCompletionIds()
	{
		// A missing key falls back to an empty Long array and gives an empty set.
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, new Long[0], Long.class));
	}

	public void addAnnouncedCompletionId(long id)
	{
		// Appends without checking for duplicates. Repeats disappear only when read back as a set.
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_ANNOUNCED, id);
	}

	public Set<Long> getIssuedCompletionIds()
	{
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, new Long[0], Long.class));
	}

	public void addIssuedCompletionId(long id)
	{
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_ISSUED, id);
	}

	public Set<Long> getIgnoredCompletionIds()
	{
		return convertArrayToSet(node.getArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, new Long[0], Long.class));
	}

	private <T> Set<T> convertArrayToSet(T[] array)
	{
		Set<T> ret = new HashSet<T>();

		// HashSet drops duplicates and keeps no order.
		for (T item : array)
			ret.add(item);

		return ret;
	}

	public void addIgnoredCompletionId(long id)
	{
		node.appendArray(CONFIG_KEY_COMPLETION_IDS_IGNORED, id);
	}

	@Override
	public RewardEventConfig cloneConfig()
	{
		return new RewardEventConfig(node.cloneFiltered(getPaths()), getFlowFactory());
	}
}
