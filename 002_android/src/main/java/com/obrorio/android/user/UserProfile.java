package com.obrorio.android.user;

import com.obrorio.android.State;
import com.obrorio.android.configuration.BaseConfiguration;
import com.obrorio.android.configuration.JsonInterface;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User attributes plus visit history capped at 5 entries each.
 */
public final class UserProfile extends BaseConfiguration {
  private static JSONObject defaults;
  private static final String ageKey = "age";
  private static final String genderKey = "gender";
  private static final String payerProfileKey = "payer_profile";
  private static final String levelKey = "level";
  private static final String balanceKey = "balance";
  private static final String creationTimeKey = "user_creation_time";
  private static final String visitTimestampsKey = "visit_timestamps";
  private static final String visitLengthsKey = "visit_lengths";
  private static final int MAX_TIMESTAMPS = 5;
  private static final int MAX_LENGTHS = 5;

  static {
    defaults = new JSONObject();
    try {
      defaults.put(ageKey, new JSONObject());
      defaults.put(genderKey, new JSONObject());
      defaults.put(payerProfileKey, new JSONObject());
      defaults.put(levelKey, new JSONObject());
      defaults.put(balanceKey, new JSONObject());
      defaults.put(creationTimeKey, new JSONObject());
      defaults.put(visitTimestampsKey, new JSONObject());
      defaults.put(visitLengthsKey, new JSONObject());
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Keys come from defaults, so adding a key to defaults widens this check. True if any key is in
   * either object.
   */
  public static boolean hasProfileKey(JSONObject mem, JSONObject persistent) {
    for (Iterator i = defaults.keys(); i.hasNext(); ) {
      String k = (String) i.next();
      if(mem.has(k) || persistent.has(k)) {
        return true;
      }
    }
    return false;
  }

  public UserProfile(JsonInterface storage) {
    super(storage);
  }

  public final synchronized Integer getAge() {
    return this.storage.getInteger(ageKey, null);
  }

  public final synchronized void setAge(int value) {
    this.storage.putInteger(ageKey, Integer.valueOf(value));
  }

  /**
   * Stored as a one-character string; missing falls back to UNKNOWN's char. A stored empty string
   * makes charAt(0) throw.
   */
  public final synchronized State.Gender getGender() {
    String code = String.valueOf(State.Gender.UNKNOWN.getConfigChar());
    code = this.storage.getString(genderKey, code);
    return State.Gender.resolve(code.charAt(0));
  }

  public final synchronized void setGender(State.Gender value) {
    this.storage.putString(genderKey, String.valueOf(value.getConfigChar()));
  }

  public final synchronized State.PayerProfile getPayerProfile() {
    String code = State.PayerProfile.UNKNOWN.getValue();
    code = this.storage.getString(payerProfileKey, code);
    return State.PayerProfile.resolveByValue(code);
  }

  public final synchronized void setPayerProfile(State.PayerProfile value) {
    this.storage.putString(payerProfileKey, String.valueOf(value.getValue()));
  }

  public final synchronized Integer getLevel() {
    return this.storage.getInteger(levelKey, null);
  }

  public final synchronized void setLevel(int value) {
    this.storage.putInteger(levelKey, Integer.valueOf(value));
  }

  /**
   * Balances live in a nested "balance" section, read with "{}" when absent.
   */
  public final synchronized Set<String> getBalanceEntries() {
    JsonInterface balance = this.storage.getSection(balanceKey, "{}");
    return balance.keys();
  }

  public final synchronized String getBalanceJson() {
    JsonInterface balance = this.storage.getSection(balanceKey, "{}");
    return balance.getJsonObject().toString();
  }

  /**
   * A missing balance entry reads as 0.
   */
  public final synchronized int getBalance(String key) {
    JsonInterface balance = this.storage.getSection(balanceKey, "{}");
    return balance.getInteger(key, Integer.valueOf(0)).intValue();
  }

  public final synchronized void setBalance(String key, int value) {
    JsonInterface balance = this.storage.getSection(balanceKey, "{}");
    balance.putInteger(key, Integer.valueOf(value));
  }

  /**
   * Null until SessionManager's first queued start command sets it.
   */
  public final Long getCreationTime() {
    return this.storage.getLong(creationTimeKey, null);
  }

  public final void setCreationTime(long creationTime) {
    this.storage.putLong(creationTimeKey, Long.valueOf(creationTime));
  }

  public final Long[] getVisitTimestamps() {
    return (Long[])this.storage.getArray(visitTimestampsKey, new Long[0], Long.class);
  }

  /**
   * Keeps the newest 5 timestamps with the newest last. For example [t1..t5] plus t6 gives
   * [t2..t6].
   */
  public final void addVisitTimestamp(long timestamp) {
    Long[] timestamps = this.getVisitTimestamps();
    Long[] updated = Arrays.copyOf(timestamps, timestamps.length + 1);
    updated[timestamps.length] = Long.valueOf(timestamp);
    if(updated.length > MAX_TIMESTAMPS) {
      updated = Arrays.copyOfRange(updated, updated.length - MAX_TIMESTAMPS, updated.length);
    }

    this.storage.putArray(visitTimestampsKey, updated);
  }

  public final Integer[] getVisitLengths() {
    return (Integer[])this.storage.getArray(visitLengthsKey, new Integer[0], Integer.class);
  }

  /**
   * Same cap as timestamps. For example [1,2,3,4,5] plus 6 gives [2,3,4,5,6].
   */
  public final void addVisitLength(int length) {
    Integer[] lengths = this.getVisitLengths();
    Integer[] updated = Arrays.copyOf(lengths, lengths.length + 1);
    updated[lengths.length] = Integer.valueOf(length);
    if(updated.length > MAX_LENGTHS) {
      updated = Arrays.copyOfRange(updated, updated.length - MAX_LENGTHS, updated.length);
    }

    this.storage.putArray(visitLengthsKey, updated);
  }

  public final UserProfile copy() {
    return new UserProfile(this.storage.fromJson(this.toJsonObject()));
  }

  @Override
  public final JSONObject toJsonObject() {
    return defaults;
  }
}
