/*
 * Event for the "rewards" scope whose flows come from the config's FlowFactory and carry a launch
 * hook that runs the Runnable set through setBeforeLaunch.
 */
package com.obrorio.android.reward;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.event.Event;
import com.obrorio.android.flow.BaseFlow;
import com.obrorio.android.flow.FlowFactory;

/**
 * Flow of the rewards scope - subclasses Event.
 */
public class RewardsFlow extends Event
{
    private static String SCOPE_NAME = "rewards";
    private  Runnable beforeLaunch;
    protected RewardsFlow(EventCallback callback)
    {
        super(SCOPE_NAME, callback);
    }

    private static TaskQueue getScopeInstance()
    {
        return TaskQueue.getInstance();
    }

    @Override
    protected final BaseFlow createCurrentFlow()
    {
        getScopeInstance().checkThread();

        logger.debug("createCurrentFlow");
        // Without a config or a current flow config there is nothing to build, so callers get
        // null.
        if(config == null)
        {
            logger.debug("no config");
            return  null;
        }

        if(flowConfig == null)
        {
            logger.debug("no current flow");
            return  null;
        }

        FlowFactory factory = config.getFlowFactory();

        BaseFlow flow = factory.createFlow(flowConfig, null, this);

        // beforeLaunch is read when the flow launches, so a setBeforeLaunch call after creation
        // still applies. Nothing runs if it was never set.
        flow.setBeforeLaunch(new Runnable() {
            @Override
            public void run() {
                if(beforeLaunch != null)
                {
                    // The thread check is repeated inside the hook because the hook runs when the
                    // flow launches, not when it is created.
                    getScopeInstance().checkThread();
                    beforeLaunch.run();
                }
            };
        });
        return flow;
    }

    /**
     * Package-private, so only code in the reward package can install the hook; the last value set
     * applies to every flow this event created.
     */
    final void setBeforeLaunch(Runnable beforeLaunch)
    {
        this.beforeLaunch = beforeLaunch;
    }
}
