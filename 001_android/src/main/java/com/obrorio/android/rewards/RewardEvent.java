/*
 * Event named "rewards" whose flows carry a before-trigger hook. createCurrentFlow builds the flow
 * through the config's factory. It attaches a wrapper that runs whichever runnable
 * setFlowBeforeTriggerRunnable last stored.
 */
package com.obrorio.android.rewards;

import com.obrorio.android.events.Event;
import com.obrorio.android.flows.Flow;

/**
 * RewardEvent monitors rewards, so is a special event.
 */
public class RewardEvent extends Event
{
	public static final String EVENT_REWARDS_NAME = "rewards";

	private Runnable beforeTrigger;

	protected RewardEvent(EventListener listener)
	{
		super(EVENT_REWARDS_NAME, listener);
	}

	@Override
	protected Flow createCurrentFlow()
	{
		getObrorioThread().check();

		logger.d("createCurrentFlow");

		// Returns null when there is no config or no current flow config.
		if (config == null)
		{
			logger.d("no config");
			return null;
		}

		if (currentFlowConfig == null)
		{
			logger.d("no current flow");
			return null;
		}

		Flow f = config.getFlowFactory().createFlow(currentFlowConfig);
		// The wrapper reads beforeTrigger when it runs, so a runnable set after the flow is
		// created still applies. A null runnable does nothing.
		f.setBeforeTriggerRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					if (beforeTrigger != null)
					{
						getObrorioThread().check();
						beforeTrigger.run();
					}
				}
			});

		return f;
	}

	void setFlowBeforeTriggerRunnable(Runnable runnable)
	{
		this.beforeTrigger = runnable;
	}
}
