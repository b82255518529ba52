/*
 * Two event offer statuses, each with a display string returned by toString and a public int code.
 */
package com.obrorio.android;

public enum TPEventStatus {
	NO_OFFERS("NO offers", 2),
	HAS_OFFERS("Has offers", 3);

	/**
	 * Codes start at 2, not 0, so they differ from ordinal().
	 */
	public final int value;
	
	private String stringValue;
	
	TPEventStatus(String stringVal, int val) {
		stringValue = stringVal;
		value = val;
	}
	
	@Override
	public final String toString() {
		return stringValue;
	}
}
