package com.obrorio.android.adcolony;

/**
 * Ad Colony Ad listener wrapper.
 * 
 */
interface AdColonyAdListenerWrapper {

	/**
	 * onAdColonyAdStarted method wrapper. @see
	 * com.jirbo.adcolony.AdColonyAdListener.onAdColonyAdStarted(
	 * com.jirbo.adcolony.AdColonyAd ad)
	 * 
	 * @param ad
	 */
	void onAdColonyAdStarted(AdColonyV4VCAdWrapper ad);

	/**
	 * onAdColonyAdAttemptFinished method wrapper. @see
	 * com.jirbo.adcolony.AdColonyAdListener
	 * .onAdColonyAdAttemptFinished(com.jirbo.adcolony.AdColonyAd ad)
	 * 
	 * @param ad
	 */
	void onAdColonyAdAttemptFinished(AdColonyV4VCAdWrapper ad);
}
