/*
 * Passes each request to the JS script through a callback id. The caller builds a JSON argument
 * string, stores it in callbackParams under a random id, and posts a main-thread call of the JS
 * function with that id. It then waits on the Brain monitor until JSInterface.onResult fills the
 * matching slot in response, or the wait times out. The script reads its input back through
 * getInputParams. processResult forwards any "config" or "dirty_events" to the
 * BrainUpdatedListener before returning the "output" member. Both entry points return null until a
 * script has arrived, the WebView is built and the page has called onReady.
 */
package com.obrorio.android.brain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.configuration.IndexedJsonString;
import com.obrorio.android.internal.SystemInfo;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.state.StateExtendedParamsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the downloaded "event_handler_js" asset inside a hidden WebView. JS functions are called
 * from the Obrorio thread, which blocks until the result comes back through the "Android"
 * interface.
 */
public class Brain implements AssetsManager.OnAssetUpdatedListener {

	private static final String ASSET_ID = "event_handler_js";
	private static final String FUNC_GET_CURRENT_FLOW = "get_current_flow_android";
	private static final String FUNC_ON_STATE_CHANGE = "on_state_change_android";

	private static final String CALCULATE_CURRENT_FLOW_OUTPUT = "output";
	private static final String ON_STATE_CHANGE_CONFIG = "config";
	private static final String ON_STATE_CHANGE_DIRTY_EVENTS = "dirty_events";
	

	/**
	 * Fragments alternate with the config, quoted event name, event info and system info. With
	 * config {"a":1}, name e and info {}, the result is [{"config": {"a":1},"event": {"name" :
	 * "e", "info" :{"info": {}}}}], with whitespace ignored. System info members are spliced in
	 * after the "event" member, at the top level.
	 */
	private static final String[] FUNC_GET_CURRENT_FLOW_ARGS = { "[{"
			+ "\"config\":  ", ","
			+ "\"event\": {"
			+ "       \"name\" : ", "," + "        \"info\" :{"
			+ "               \"info\":  ", "           }" + "       }", "}"
			+ "]" };

	/**
	 * Wraps only the config and the optional system info members: [{"config": <config>, <system
	 * members>}].
	 */
	private static final String[] FUNC_GET_ON_STATE_CHANGE_ARGS = { "[{"
			+ "\"config\":  ", "}" + "]" };

	private static String generateCurrentFlowArgs(String jsonStringMergedConfig,
			String eventName, String jsonStringEventInfo,
			String jsonStringSystemInfo) {

		StringBuilder ret = new StringBuilder();
		ret.append(FUNC_GET_CURRENT_FLOW_ARGS[0]).append(jsonStringMergedConfig)
				.append(FUNC_GET_CURRENT_FLOW_ARGS[1])
				.append("\"")
				.append(IndexedJsonString.escapeString(eventName))
				.append("\"")
				.append(FUNC_GET_CURRENT_FLOW_ARGS[2])
				.append(jsonStringEventInfo)
				.append(FUNC_GET_CURRENT_FLOW_ARGS[3]);

		// Strips the outer braces so the system info members join the top-level object. The empty
		// default and "{}" fail the length check and add nothing.
		if (jsonStringSystemInfo.length() > 5) {
			ret.append(',').append(
				jsonStringSystemInfo.substring(1,
						jsonStringSystemInfo.length()-1));
		}

		ret.append(FUNC_GET_CURRENT_FLOW_ARGS[4]);
		return ret.toString();
	}

	private static String generateOnStateChangeParams(String jsonStringMergedConfig, String jsonStringSystemInfo) {
		StringBuilder ret = new StringBuilder();
		ret.append(FUNC_GET_ON_STATE_CHANGE_ARGS[0]).append(jsonStringMergedConfig);
		if (jsonStringSystemInfo.length() > 5) {
			ret.append(',').append(jsonStringSystemInfo.substring(1, jsonStringSystemInfo.length()-1));
		}
		ret.append(FUNC_GET_ON_STATE_CHANGE_ARGS[1]);
		return ret.toString();
	}

	/**
	 * Stays empty until setSystemInfo runs, so no system members are sent before then.
	 */
	private String jsonStringSystemInfo = "";

	private WebView webView;
	private BrainConfig config;
	private StateExtendedParamsConfig stateExtendedParamsConfig;
	/**
	 * Bound to the main looper, because all WebView calls are posted through it.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Context ctx;
	
	private Logger logger = 
		Logger.getRootLogger().createChildLogger(this);
    /**
     * Set by the page's onReady and cleared whenever the WebView is rebuilt.
     */
    private boolean isReady = false;
    /**
     * Holds the last non-null download; an update that yields null keeps the previous script.
     */
    private byte script[];
    private com.obrorio.android.internal.SystemInfo systemInfo;
    
    
	BrainUpdatedListener brainUpdatedListener;

	private AssetsManager assetsManager;

	/**
	 * Must be constructed on the Obrorio thread. An asset already on disk is loaded at once
	 * instead of waiting for an update.
	 */
	public Brain(Context ctx, AssetsManager assetsManager) {
		getObrorioThread().check();

		logger.d("create");

		this.ctx = ctx;
		this.assetsManager = assetsManager;
		if (assetsManager == null) {
			logger.e("No assetsManager were provided, should have never happen");
		} else {
			assetsManager
					.subscribeOnAssetUpdated(Brain.ASSET_ID, this);
			if (assetsManager.hasDownloadedAsset(Brain.ASSET_ID)) {
				onUpdated(Brain.ASSET_ID);
			}
		}
	}

	private ObrorioThread getObrorioThread() {
		return ObrorioThread.getInstance();
	}

	public void setConfig(BrainConfig config, StateExtendedParamsConfig eapiConfig) {
		getObrorioThread().check();
		// Clones the config so later changes by the caller don't reach the copy used to build
		// arguments.
		this.config = config.cloneConfig();
		// Calls JS only on the first call or when the extended params differ; equal params skip
		// onStateChange.
		if ( (this.stateExtendedParamsConfig == null) ||
			 !(this.stateExtendedParamsConfig.equals(eapiConfig)) ) {
			this.stateExtendedParamsConfig = eapiConfig.cloneConfig();
			onStateChange();
		}
	}
	
	public void setSystemInfo(com.obrorio.android.internal.SystemInfo systemInfo) {
		getObrorioThread().check();
		
		JSONObject obj = new JSONObject();
		this.systemInfo = systemInfo;
		try{
			obj.put("osName", systemInfo.getOsType());
			obj.put("sdkVersion", systemInfo.getSdkVer());
			obj.put("osVersion", systemInfo.getOsVersion());
		}catch (JSONException e){
			logger.e(e);
		}
		// If a put fails, the partly filled object is still stored.
		this.jsonStringSystemInfo = obj.toString();
	}

	private void initWebView() {
		getObrorioThread().check();

		// Off the main thread, the rebuild is posted and runs later, so isReady keeps its old
		// value until then.
		if (Looper.getMainLooper() == Looper.myLooper()) {
			// we already on main thread
			doInitWebView();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					doInitWebView();
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private synchronized void doInitWebView() {
		logger.d("init webview");
		
		// Tears down the previous page, and isReady goes false until the new page signals ready
		// again.
		if (webView != null) {
			webView.removeJavascriptInterface("Android");
			webView.destroy();
			webView = null;
			isReady = false;
		}
		
		webView = new WebView(ctx);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
	
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceId) {
				sourceId = sourceId == null ? "null" : sourceId;
				logger.d("JS: " + message + " at " + lineNumber + ", "
						+ sourceId);
			}
		});
		
		
		
		webView.addJavascriptInterface(new JSInterface(), "Android");

		
		// Android.onReady() comes after the script, so it fires only once the script's top-level
		// code has run; the script bytes are decoded with the platform default charset.
		String data = "<html><head><script>" + 
		               "function ready() {   console.log(\"ready at 2 (of 2)\");};\n" + new String(script) + "" 
		               + "; "+
		               "Android.onReady();" + 
		               "</script>" + 
		               "</head>" + "</html>";
		
		webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
	}

	private class JSInterface {
		
		@JavascriptInterface 
		public void onReady() {
			// JavascriptInterface methods run on a WebView background thread, so ready() is posted
			// back to the main thread.
			synchronized (Brain.this) {
			    logger.d("ready at 1 (of 2)");
				isReady = true;					
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (Brain.this) {
							webView.loadUrl("javascript:ready()");
						}
					}
				});
			}
		}
		@JavascriptInterface 
		public String getInputParams(String callbackId) {
			synchronized (Brain.this) {
				// Returns null once the finally block in the caller has removed the id.
				return callbackParams.get(callbackId);
			}
		}
		
		@JavascriptInterface 
		public void onResult(String callbackId, String result) {
			logger.d("callback");
			logger.v("callbackId", callbackId);
		    logger.v("result", result);
		    // Dropped unless getJsResponse has registered this id and not yet removed it.
		    offerJsResponse(callbackId, result);
		}


	}

	/**
	 * Reloads the event handler script and rebuilds the WebView
	 **/
	@Override
	public void onUpdated(String assetId) {
		// Moved onto the Obrorio thread because asset updates may arrive on another thread.
		// Without any script, no WebView is built.
		getObrorioThread().post(new Runnable() {
			public void run() {
				byte[] data = assetsManager
						.getDownloadedAsset(Brain.ASSET_ID);
				logger.d("on asset updated");  
				logger.v("script", data);
				if (data != null) {
					script = data;
				}
				
				synchronized (Brain.this) {
					if (script != null) {
						initWebView();
					}
				}
			}
		});
	}

	/**
	 * Input strings keyed by callback id. They are written on the Obrorio thread and read by the
	 * JS bridge thread under the Brain monitor.
	 */
	private volatile HashMap<String, String> callbackParams = new HashMap<String, String>();
	

	/**
	 * Blocks the Obrorio thread for up to 2000 ms. Returns null when not ready, when config is
	 * missing, on timeout, on a JS "error", or on a parse failure. Otherwise it returns the
	 * "output" member.
	 */
	public JSONObject calculateCurrentFlow(final String eventName, final String jsonStringEventInfo) {
		getObrorioThread().check();

		logger.d("calculateCurrentFlow");
		logger.v("eventName", eventName);
		logger.v("eventInfo", jsonStringEventInfo);
		
		if (!isReady()) {
			logger.d("not ready");
			return null;
		}
		if (config == null) {
			logger.d("config not provided");
			return null;
		}
		if (config.getMergedConfig() == null) {
			logger.d("merged config not provided");
			return null;
		}

		final String  inputStr = generateCurrentFlowArgs(config.getMergedConfig(), eventName,
				jsonStringEventInfo, jsonStringSystemInfo);							
		// A fresh UUID per call, so a late result for an earlier call can't be taken for this one.
		final String callbackId = UUID.randomUUID().toString();
		logger.v("callbackId", callbackId);
		logger.v("inputStr", inputStr);
		
		try { 				
			// Stored before the post, so the JS call can fetch its input.
			callbackParams.put(callbackId, inputStr);
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (Brain.this) {
						if (webView != null) {
							String tocall = String.format("javascript:%s(\"%s\")",
									FUNC_GET_CURRENT_FLOW, callbackId);
							logger.v("tocall",tocall);
							webView.loadUrl(tocall);
						} else {
							// Without a WebView, null is offered; it ends the wait early only if
							// the id is already registered, and otherwise the wait times out with
							// null.
							offerJsResponse(callbackId, null);
						}
					}
				}
			});
			// The wait releases the monitor, so the posted runnable and offerJsResponse can run
			// while this thread blocks.
			String res = getJsResponse(callbackId, 2000);
			return processResult(res);
		} finally {
			// Clears both maps, so a result arriving after a timeout finds no key and is
			// discarded.
			synchronized(this) {
				callbackParams.remove(callbackId);
				response.remove(callbackId);
			}
		}


	}

	private Map<String, String> response = new HashMap<String, String>();

	private synchronized String getJsResponse(String callbackId,
			int timeoutMsecs) {
		// If the id is already present, its stored value is returned and the id removed without
		// waiting.
		if (response.containsKey(callbackId)) {
			// If there is already such response, return it.
			String ret = response.get(callbackId);
			response.remove(callbackId);
			return ret;
		}

		// A null placeholder marks the id as awaited; offerJsResponse fills only awaited ids.
		response.put(callbackId, null);

		// Wait timeoutMsecs for a response
		try {
			// An interruption is swallowed and handled like a timeout, so the result is whatever
			// is stored, null if nothing came.
			this.wait(timeoutMsecs);
		} catch (InterruptedException e) {
		}

		String ret = response.get(callbackId);
		// Either timed out or received response.
		response.remove(callbackId);

		return ret;
	}

	private synchronized void offerJsResponse(String callbackId, String result) {
		if (response.containsKey(callbackId)) {
			// Only deliver responses that someone is waiting for
			response.put(callbackId, result);
			// Wakes the thread blocked in getJsResponse.
			notifyAll();
		}
	}

	/**
	 * Same request and wait cycle as calculateCurrentFlow, but it calls on_state_change_android
	 * with only config and system info.
	 */
	public JSONObject onStateChange() {
		getObrorioThread().check();
		logger.d("onStateChange");
		
		if (!isReady()) {
			logger.d("not ready");
			return null;
		}
		if (config == null) {
			logger.d("config not provided");
			return null;
		}
		if (config.getMergedConfig() == null) {
			logger.d("merged config not provided");
			return null;
		}
		final String inputStr = generateOnStateChangeParams(config.getMergedConfig(), jsonStringSystemInfo);							
		final String callbackId = UUID.randomUUID().toString();
		logger.v("callbackId", callbackId);
		logger.v("inputStr", inputStr);
		try { 
			callbackParams.put(callbackId, inputStr);
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (Brain.this) {
						if (webView != null) {
							String tocall = String.format("javascript:%s(\"%s\")",
									FUNC_ON_STATE_CHANGE, callbackId);
							logger.v("tocall",tocall);
							webView.loadUrl(tocall);
						} else {
							offerJsResponse(callbackId, null);
						}
					}
				}
			});
			String res = getJsResponse(callbackId, 2000);
			return processResult(res);
		} finally {
			synchronized(this) {
				callbackParams.remove(callbackId);
				response.remove(callbackId);
			}
		}
	}

	/**
	 * Example: {"config":{…},"dirty_events":["a",1],"output":{"x":2}} sends the config and
	 * ["a","1"] to the listener and returns {"x":2}. {"error":"e"} is logged and gives null with
	 * no listener call. Unparseable text also gives null.
	 */
	private JSONObject processResult(String res) {
		if (res != null) {
			JSONObject jsonResult;
			try {
				jsonResult = new JSONObject(res);
				if (jsonResult != null) {
					if (jsonResult.has("error")) {
						logger.e("error: " + jsonResult.getString("error"));
						jsonResult = null;
					}
				}
				if (jsonResult != null) {
	
					JSONObject newConfig = jsonResult.optJSONObject(ON_STATE_CHANGE_CONFIG);
	
					JSONArray eventsToDirty = jsonResult
							.optJSONArray(ON_STATE_CHANGE_DIRTY_EVENTS);
					List<String> eventsToDirtyList = new ArrayList<String>();
					if (eventsToDirty != null) {
						for (int i = 0; i < eventsToDirty.length(); i++) {
							// Each element is converted with toString, so numbers become their
							// text.
							eventsToDirtyList.add(eventsToDirty.get(i).toString());
						}
					}
					// Fires if either member is present; with only a config, the listener gets an
					// empty list.
					if (newConfig != null || eventsToDirty != null) {
						notifyListener(newConfig, eventsToDirtyList);
					}
				}
				if (jsonResult != null) {
					// null if there is no "output" object, even when the listener was notified.
					jsonResult = jsonResult.optJSONObject(CALCULATE_CURRENT_FLOW_OUTPUT);
				}
				return jsonResult;
			} catch (JSONException ex) {
				logger.e(ex);
				return null;
			}
		} 
		return null;
	}

	public synchronized void setBrainUpdatedListener(BrainUpdatedListener brainUpdatedListener) {
		this.brainUpdatedListener = brainUpdatedListener;
	}

	/**
	 * Runs on the Obrorio thread under the Brain monitor, so the listener must not block waiting
	 * on the WebView.
	 */
	protected synchronized void notifyListener(
			JSONObject newConfig, List<String> eventsToDirty) {
		getObrorioThread().check();
		if (brainUpdatedListener != null) {
			brainUpdatedListener.onUpdated(newConfig, eventsToDirty);
		}
	}

	public boolean isReady() {
		getObrorioThread().check();
		// Read on the Obrorio thread but written by the JS bridge thread in onReady.
		return this.isReady;
	}
	public interface BrainUpdatedListener {
		void onUpdated(JSONObject newConfig, List<String> eventsToDirty);
	}
}
