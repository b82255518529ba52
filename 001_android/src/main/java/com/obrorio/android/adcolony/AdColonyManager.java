package com.obrorio.android.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.views.UiControllerBufferedDecorator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Wrapper manager for Ad Colony.
 * 
 */
public class AdColonyManager {

	private Logger logger = Logger.getRootLogger().createChildLogger(this);

	private FlowThirdPartyAdColonyConfig lastFireConfigNode;
	private FlowThirdPartyAdColonyConfig globalConfigNode;
	private Map<String, FlowThirdPartyAdColonyConfig> config = new HashMap<String, FlowThirdPartyAdColonyConfig>();
	private Map<String, String> vicToZoneId = new HashMap<String, String>();
	private Map<String, Set<FlowThirdPartyAdColonyConfig>> zoneIdToFlowConfigs = new HashMap<String, Set<FlowThirdPartyAdColonyConfig>>();
	private final Activity activity;
	private boolean isInitialized;
	private volatile AdColonyStaticWrapper wrapper = null;
	private String customId;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private Set<String> availableZoneIds = new HashSet<String>();
	private AdColonyListener listener;

	/**
	 * AdColony reward listener.
	 */
	public interface AdColonyListener {
		/**
		 * Callback for reward coming statement.
		 * 
		 * @param name
		 *            reward name.
		 * @param amount
		 *            reward amount.
		 */
		void onReward(String name, int amount);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public AdColonyManager(Activity context) {
		activity = context;
		wrapper = new AdColonyStaticWrapper();
	}

	/**
	 * Check if AdColony sdk has been installed.
	 * 
	 * @return true if installed, if not - false.
	 */
	public boolean isSdkInstalled() {
		return wrapper.isAdColonySdkInstalled();
	}

	/**
	 * Updates internal config with given one. It also initializes sdk if it has
	 * not been done yet.
	 * 
	 * @param config
	 */
	public void setConfig(Map<String, FlowThirdPartyAdColonyConfig> config) {
		// Configuration state is only changed on the Obrorio thread. SDK callbacks below are
		// posted back to it, so these plain HashMaps need no locking.
		getObrorioThread().check();
		logger.d("setConfig");

		if (!isSdkInstalled()) {
			logger.d("sdk is not found");
			return;
		}

		// An unchanged config returns early, so the current nodes, their availability flags and
		// both indexes stay as they are.
		if (areConfigsEqual(this.config, config)) {
			logger.d("nothing to do");
			return;
		}

		// The maps are rebuilt from per-entry copies made by cloneConfig, so later edits to the
		// caller's map do not reach these nodes.
		this.config = cloneConfig(config);

		vicToZoneId.clear();
		zoneIdToFlowConfigs.clear();

		for (Map.Entry<String, FlowThirdPartyAdColonyConfig> e : this.config
				.entrySet()) {
			String vic = e.getKey();
			FlowThirdPartyAdColonyConfig node = e.getValue();
			String zoneId = node.getZoneId();

			// Availability is kept in availableZoneIds across setConfig calls. Nodes built after
			// the SDK has already reported a zone start with the right flag.
			node.setIsAvailable(availableZoneIds.contains(zoneId));

			vicToZoneId.put(vic, zoneId);

			Set<FlowThirdPartyAdColonyConfig> flows = zoneIdToFlowConfigs
					.get(zoneId);
			// Several vics can share one zone. Each zone maps to the set of all their nodes, so
			// one availability change updates every one of them.
			if (flows == null) {
				flows = new HashSet<FlowThirdPartyAdColonyConfig>();
				zoneIdToFlowConfigs.put(zoneId, flows);
			}

			flows.add(node);
		}

		// The SDK is configured only once. An empty config does not start it, and zones first seen
		// in a later config are never passed to configure.
		if (!isInitialized && this.config.size() > 0) {
			init();
		}
	}

	private void init() {
		getObrorioThread().check();
		logger.d("init");

		if (!isSdkInstalled()) {
			logger.d("sdk is not found");
			return;
		}

		// Set before the post, so a setConfig call made before the main thread runs cannot start a
		// second init.
		isInitialized = true;

		FlowThirdPartyAdColonyConfig config;
		// Takes only the first value for app id and client options. HashMap order is unspecified,
		// so which vic supplies them is arbitrary.
		for (Iterator<FlowThirdPartyAdColonyConfig> i = this.config.values()
				.iterator(); i.hasNext();) {
			config = i.next();
			globalConfigNode = config;
			break;
		}

		// The zone ids are copied here on the Obrorio thread, so the main-thread runnable never
		// reads zoneIdToFlowConfigs.
		final String[] zoneIds = new String[zoneIdToFlowConfigs.size()];
		zoneIdToFlowConfigs.keySet().toArray(zoneIds);
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The custom id reaches the SDK only here, before configure. A later
				// setAdColonyUserCustomId just stores the field.
				if (customId != null) {
					wrapper.setCustomId(customId);
				}
				wrapper.configure(activity, globalConfigNode.getClientOptions(),
						globalConfigNode.getAppId(), zoneIds);
				wrapper.addAdAvailabilityListener(new AdColonyAdAvailabilityListenerWrapper() {

					@Override
					public void onAdColonyAdAvailabilityChange(
							final boolean available, final String zoneId) {
						getObrorioThread().post(new Runnable() {

							@Override
							public void run() {
								logger.d("onAdColonyAdAvailabilityChange");
								logger.v("available", available);
								logger.v("zoneId", zoneId);

								if (available) {
									availableZoneIds.add(zoneId);
								} else {
									availableZoneIds.remove(zoneId);
								}

								final Set<FlowThirdPartyAdColonyConfig> configs = zoneIdToFlowConfigs
										.get(zoneId);
								// A zone that left the config has no configs to flag.
								if (configs != null)
								for (FlowThirdPartyAdColonyConfig c : configs) {
									c.setIsAvailable(available);
								}
							}
						});
					}
				});
				wrapper.addV4VCListener(new AdColonyRewardsListenerWrapper() {

					@Override
					public void onReward(final String name, final int amount) {
						getObrorioThread().post(new Runnable() {

							@Override
							public void run() {
								logger.d("onReward");
								logger.v("name", name);
								logger.v("amount", amount);

								// The reward is matched to the config of the most recent fire, not
								// to the zone that paid it.
								if (lastFireConfigNode.isNotifyRewards()) {
									AdColonyManager.this.listener.onReward(
											name, amount);
								}
							}
						});
					}
				});
			}
		});

	}

	/**
	 * Tries to show Interstitial video. Result indicates if its worked or not.
	 * 
	 * @param vic
	 * @return true success, false - failure.
	 */
	public boolean fire(final String vic) {
		getObrorioThread().check();
		logger.d("fire");

		// Stand-in activity reported to the UI controller while the ad is shown
		class AdColonyFakeActivity extends Activity {
		}

		// The created notice is posted before any check. Every return path below must therefore
		// run onFinished so the destroyed notice follows it.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				UiControllerBufferedDecorator.getInstance().onSdkActivityCreated(AdColonyFakeActivity.class);
			}
		});
		final Runnable onFinished = new Runnable() {
			@Override
			public void run() {
				AdColonyManager.this.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						UiControllerBufferedDecorator.getInstance().onSdkActivityDestroyed(
								new AdColonyFakeActivity());
					}
				});
			}
		};

		// Each failure path runs onFinished before returning false.
		if (!isInitialized) {
			logger.e("AdColony hasn't been initialized");
			onFinished.run();
			return false;
		}

		if (!isSdkInstalled()) {
			logger.e("no AdColony SDK was provided, skip");
			onFinished.run();
			return false;
		}

		final FlowThirdPartyAdColonyConfig vicConfig = config.get(vic);
		if (vicConfig == null) {
			logger.e("no AdColony configuration for the vic " + vic);
			onFinished.run();
			return false;
		}

		// The flag comes only from SDK availability callbacks. Zones the SDK has not reported as
		// available are refused.
		if (!vicConfig.isAvailable()) {
			logger.e("not available, something went wrong");
			onFinished.run();
			return false;
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AdColonyV4VCAdWrapper ad = new AdColonyV4VCAdWrapper(wrapper,
						vicConfig.getZoneId(), vicConfig.isShowPrePopup(),
						vicConfig.isShowPostPopup());
				ad.withListener(new AdColonyAdListenerWrapper() {

					@Override
					public void onAdColonyAdStarted(AdColonyV4VCAdWrapper ad) {
						logger.d("onAdColonyAdStarted");
					}

					@Override
					public void onAdColonyAdAttemptFinished(
							AdColonyV4VCAdWrapper ad) {
						onFinished.run();
					}
				});
				// Set on the main thread just before show, so the reward callback sees the config
				// of this ad.
				lastFireConfigNode = vicConfig;
				ad.show();
			}
		});

		// True means the show was queued on the main thread, not that the video played.
		return true;
	}

	/**
	 * Setup a listener for rewards statement. @see AdColonyListener
	 * 
	 * @param listener
	 */
	public void setListener(AdColonyListener listener) {
		this.listener = listener;
	}

	/**
	 * Notification that the host activity is resumed. See
	 * {@link com.jirbo.adcolony.AdColony#resume(android.app.Activity)} for
	 * details.
	 * 
	 * @param context
	 */
	public void onResume(final Activity context) {
		// Before init the SDK was never configured, so lifecycle calls are dropped.
		if (isInitialized) {
			wrapper.resume(context);
		}
	}

	/**
	 * 
	 * Notification that the host activity is paused. See
	 * {@link com.jirbo.adcolony.AdColony#pause()} for details.
	 */
	public void onPause() {
		if (isInitialized) {
			wrapper.pause();
		}
	}

	/**
	 * Set a custom user id for AdColony server side callback purposes.
	 * 
	 * @param customId
	 */
	public void setAdColonyUserCustomId(String customId) {
		logger.d("setAdColonyUserCustomId");
		logger.v("customId", customId);

		this.customId = customId;
	}

	private static Map<String, FlowThirdPartyAdColonyConfig> cloneConfig(
			Map<String, FlowThirdPartyAdColonyConfig> config) {
		Map<String, FlowThirdPartyAdColonyConfig> ret = new HashMap<String, FlowThirdPartyAdColonyConfig>();

		for (Map.Entry<String, FlowThirdPartyAdColonyConfig> e : config
				.entrySet()) {
			String vic = e.getKey();
			FlowThirdPartyAdColonyConfig value = e.getValue();
			ret.put(vic, value.cloneConfig());
		}

		return ret;
	}

	/**
	 * True only for the same key set with equal values per key, as decided by
	 * FlowThirdPartyAdColonyConfig.equals.
	 */
	private static boolean areConfigsEqual(
			Map<String, FlowThirdPartyAdColonyConfig> config1,
			Map<String, FlowThirdPartyAdColonyConfig> config2) {
		if (config1.size() != config2.size()) {
			return false;
		}

		for (Map.Entry<String, FlowThirdPartyAdColonyConfig> e : config1
				.entrySet()) {
			String vic = e.getKey();
			FlowThirdPartyAdColonyConfig value = e.getValue();

			FlowThirdPartyAdColonyConfig value2 = config2.get(vic);

			if (value2 == null) {
				return false;
			}

			if (!value.equals(value2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the Obrorio thread.
	 * 
	 * @return instance of {@link ObrorioThread}
	 */
	protected static ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

}
