/*
 * Wraps an event's JSON storage and reads its settings from it: pre-rendering, reward mode, the
 * delay before status updates, and a fire counter. At construction, each entry of the "flows"
 * section is turned into a ContainerConfig by the given FlowFactory and stored by its id. copy
 * builds a new instance from the storage with the same factory, so loadFlows runs again and the
 * flows are rebuilt.
 */
package com.obrorio.android.event;

import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flow.ContainerConfig;
import com.obrorio.android.flow.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Event configuration
 */
public class EventConfig extends BaseConfiguration {
  /**
   * Delay in milliseconds before status updates and recalculations; getAutoUpdateStatusDelay
   * returns 2000 when it is missing.
   */
  private static String AUTO_UPDATE_STATUS_DELAY = "auto_update_status_delay";

  private static final String REWARD_MODE = "reward_mode";
  private static final String FLOWS = "flows";

  private static final String PRE_RENDER = "pre_render";

  private HashMap flowsById = new HashMap<String, ContainerConfig>();

  private FlowFactory flowFactory;

  public EventConfig(JsonInterface json, FlowFactory factory) {
    super(json);
    this.flowFactory = factory;
    loadFlows();
  }

  /**
   * A missing "flows" section reads as "{}", which leaves the map empty.
   */
  private void loadFlows() {

    JsonInterface flows = storage.getSection(FLOWS, "{}");
    for (String flowId : flows.keys()) {
      JsonInterface flowJson = flows.getSection(flowId, "{}");

      ContainerConfig flow = flowFactory.createConfig(flowJson);
      flowsById.put(flowId, flow);
    }
  }

  public final boolean isPreRender() {
    return storage.getBoolean(PRE_RENDER, false);
  }

  /**
   * A missing or unknown label gives Unknown.
   */
  public final RewardMode getRewardMode() {
    return RewardMode
        .fromLabel(storage.getString(REWARD_MODE, RewardMode.Unknown.label));
  }

  private void setRewardMode(RewardMode mode) {
    storage.putString(REWARD_MODE, mode.label);
  }

  public EventConfig copy() {
    return new EventConfig(storage.fromJson(toJsonObject()), flowFactory);
  }

  public final Set getFlowIds() {
    return flowsById.keySet();
  }

  @Override
  public JSONObject toJsonObject() {
    return null;
  }

  public final Integer getAutoUpdateStatusDelay() {
    return storage.getInteger(AUTO_UPDATE_STATUS_DELAY, 2000);
  }

  public final ContainerConfig getFlow(String flowId) {
    return (ContainerConfig) flowsById.get(flowId);
  }

  public final FlowFactory getFlowFactory() {
    return flowFactory;
  }

  public enum RewardMode {
    Unknown("unknown"),
    Before("before"),
    Replace("replace"),
    NoRewards("no_rewards"),
    After("after");

    private String label;

    RewardMode(String label) {
      this.label = label;
    }

    /**
     * Looks for a matching label; "no_rewards" gives NoRewards, and a null or unmatched label
     * gives Unknown.
     */
    public static RewardMode fromLabel(String label) {
      for (RewardMode r : RewardMode.values()) {
        if (r.label.equals(label)) {
          return r;
        }
      }
      return Unknown;
    }
  }

  private int fireCount;

  /**
   * Reads the stored counter (0 if absent), adds one and writes it back.
   */
  public final void incrementFireCounter() {
    int fireCounter = storage.getInteger("fire_counter", 0);
    storage.putInteger("fire_counter", fireCounter + 1);
  }


}
