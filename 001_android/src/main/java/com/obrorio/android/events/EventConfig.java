/*
 * Wraps an event's JSON node and exposes its fire counter, reward mode and named flow configs. The
 * constructor walks the node's flows child once and turns each entry into a FlowConfig subtype
 * through the given FlowFactory. Flow lookups then read only that map, so later edits to the
 * node's flows are not seen until a new instance is built, as cloneConfig does. The counter and
 * reward mode read and write the node directly.
 */
package com.obrorio.android.events;

import com.obrorio.android.configuration.ComponentConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.flows.FlowConfig;
import com.obrorio.android.flows.FlowFactory;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Represents static data for event.
 */
public class EventConfig extends ComponentConfig {
  @Override
  public JSONObject getPaths() {
    return null;
  }

  //config info related methods------------------------------------------------
  private static final String CONFIG_KEY_FLOWS = "flows";

  /**
   * Reads the stored count with a default of 0 and writes it back plus one, so the first call on a
   * fresh node stores 1.
   */
  public void incrementFireCounter() {
    int fireCounter = node.getInteger("fire_counter", 0);
    node.setInteger("fire_counter", fireCounter + 1);
  }

  private static final String CONFIG_KEY_REWARD_MODE = "reward_mode";

  public static enum RewardMode {
    Unknown("unknown"), Before("before"), Replace("replace"), NoRewards("no_rewards"), After("after");

    private String val;

    private RewardMode(String val) {
      this.val = val;
    }

    /**
     * Exact, case-sensitive match on the JSON string; a null or unrecognised value returns null
     * rather than Unknown.
     */
    public static RewardMode resolve(String val) {
      for (RewardMode mode : values()) {
        if (mode.val.equals(val)) {
          return mode;
        }
      }
      return null;
    }
  }

  private HashMap<String, FlowConfig> flowConfigs = new HashMap<String, FlowConfig>();
  private FlowFactory factory;

  public EventConfig(JsonInterface node, FlowFactory factory) {
    super(node);
    // The factory has to be assigned before init(), because init() uses it to build every flow
    // config.
    this.factory = factory;
    init();
  }

  private void init() {
    // The "{}" default turns a missing flows key into zero flows. An entry whose container type
    // the factory does not recognise is still stored, under its name, with a null config.
    JsonInterface nodeFlows = node.getJson(CONFIG_KEY_FLOWS, "{}");
    for (String flowName : nodeFlows.getKeys()) {
      FlowConfig flowConfig = factory.createFlowConfig(nodeFlows.getJson(flowName, "{}"));
      flowConfigs.put(flowName, flowConfig);
    }

  }

  public RewardMode getRewardMode() {
    // A missing key yields Unknown, but a stored string that matches no mode yields null.
    String val = node.getString(CONFIG_KEY_REWARD_MODE, RewardMode.Unknown.val);
    return RewardMode.resolve(val);
  }

  public void setRewardMode(RewardMode mode) {
    node.setString(CONFIG_KEY_REWARD_MODE, mode.val);
  }

  public EventConfig cloneConfig() {
    // Passes the same factory, and the constructor re-runs init(), so the clone's flow map is
    // rebuilt from the cloned node.
    return new EventConfig(node.cloneFiltered(getPaths()), factory);
  }

  public Set<String> getFlowNames() {
    // Returns the map's live key view, which includes names whose config is null.
    return flowConfigs.keySet();
  }

  public FlowConfig getFlowConfig(String flowName) {
    return flowConfigs.get(flowName);
  }

  public FlowFactory getFlowFactory() {
    return factory;
  }
}
