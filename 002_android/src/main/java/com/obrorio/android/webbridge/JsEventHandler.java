/*
 * Runs a downloaded script in an off-screen WebView and calls it synchronously from the task-queue
 * thread to compute flows and react to state changes. Each call stores its JSON input under a
 * fresh UUID and posts a javascript: URL with that id to the main thread, then blocks up to two
 * seconds. The script fetches the input through the bridge and answers through onResult, which
 * wakes the caller. Config and dirty events from the reply go to the FlowListener, and its
 * "output" object is returned. A new script loads in a second WebView that takes over only once it
 * reports ready.
 */
package com.obrorio.android.webbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obrorio.android.asset.AssetManager;
import com.obrorio.android.configuration.JsonEditor;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.core.DeviceInfo;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.user.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsEventHandler implements AssetManager.Listener {
    private Logger log = Logger.getRoot().forObject(this);
    private AssetManager assetsManager;
    private Context context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private UserProfile session;
    private FlowConfig flowConfig;
    private DeviceInfo deviceInfo;
    private String deviceInfoJson = "";
    private byte[] brainScript;
    private FlowListener listener;

    /**
     * These maps are shared by the task-queue, main and bridge threads and are keyed by callback
     * id. Removals happen under this handler's lock.
     */
    private volatile HashMap pendingInputs = new HashMap();
    private Map pendingResults = new HashMap();

    private static final String eventHandlerKey = "event_handler_js";
    private static final String getCurrentFlowKey = "get_current_flow_android";
    private static final String onStateChangeKey = "on_state_change_android";
    private static final String outputKey = "output";
    private static final String configKey = "config";
    private static final String dirtyEventsKey = "dirty_events";
    /**
     * This is the longest a caller blocks for a reply. Stored results are dropped after twice
     * this, 4000 ms.
     */
    private static final int callbackTimeoutMs = 2000;

    /* loadingWebView runs a freshly loaded script;
        it becomes activeWebView once the script reports ready
    */
    private WebView loadingWebView;
    private WebView activeWebView;

    public interface FlowListener {
        void onFlowUpdated(JSONObject newConfig, List<String> dirtyEvents);
        void onFlowReady();
    }

    private static final String[] flowTemplate = {
            "[{\"config\":  ",
            ",\"event\": {       \"name\" : ",
            ",        \"info\" :{               \"info\":  ",
            "           }       }",
            "}]",
    };

    /**
     * Builds the input by concatenation: config and eventInfo must already be JSON text, and only
     * the event name is escaped. Device fields are merged by cutting off their outer braces, so
     * {"osName":"x"} adds ,"osName":"x", and the length check skips "" and "{}".
     */
    private static String buildFlowScript(String config, String eventName,
                                          String eventInfo, String deviceInfo) {
        StringBuilder result = new StringBuilder();
        result.append(flowTemplate[0])
                .append(config)
                .append(flowTemplate[1])
                .append('\"')
                .append(JsonEditor.escape(eventName))
                .append('\"')
                .append(flowTemplate[2])
                .append(eventInfo)
                .append(flowTemplate[3]);

        if (deviceInfo.length() > 5)
            result.append(',')
                    .append(deviceInfo.substring(1, deviceInfo.length() - 1));

        result.append(flowTemplate[4]);
        return result.toString();
    }

    private static final String[] stateTemplate = {
        "[{\"config\":  ",
        "}]",
    };

    private static String buildStateScript(String config, String deviceInfo) {
        StringBuilder result = new StringBuilder();
        result.append(stateTemplate[0])
                .append(config);

        if (deviceInfo.length() > 5)
            result.append(',')
                    .append(deviceInfo.substring(1, deviceInfo.length() - 1));

        result.append(stateTemplate[1]);
        return result.toString();
    }

    public JsEventHandler(Context context, AssetManager assetsManager) {
        TaskQueue.getInstance().checkThread();

        log.debug("create");
        this.context = context;
        this.assetsManager = assetsManager;
        if (assetsManager == null) {
            log.error("No assetsManager were provided, should have never happen");
            return;
        }
        assetsManager.subscribeOnAssetUpdated(eventHandlerKey, this);
        if (assetsManager.assetExists(eventHandlerKey))
            onAssetUpdated(eventHandlerKey);
    }

    private static TaskQueue taskQueue() {
        return TaskQueue.getInstance();
    }

    /**
     * Always takes the new flow config, but only runs the state-change script when the session is
     * not equal to the stored one. The first call always runs it. The returned output is ignored
     * and only the listener side effect matters.
     */
    public final void updateSession(FlowConfig flowConfig, UserProfile session) {
        taskQueue().checkThread();

        this.flowConfig = flowConfig.getFlowConfig();

        if (this.session != null && this.session.equals(session))
            return;

        this.session = session.copy();
        notifyStateChange();
    }

    /**
     * If a put fails, the keys already added are still stored.
     */
    public final void setDeviceInfo(DeviceInfo deviceInfo) {
        taskQueue().checkThread();
        JSONObject json = new JSONObject();

        try {
            json.put("osName", deviceInfo.getPlatform());
            json.put("sdkVersion", deviceInfo.getLibraryVersion());
            json.put("osVersion", deviceInfo.getSdkVersion());
        } catch (JSONException e) {
            log.logThrowable(e);
        }

        deviceInfoJson = json.toString();

    }

    /**
     * Must be called on the task-queue thread. The WebView is created on the main looper, directly
     * if that is the current thread.
     */
    private void initWebViewSafely() {
        taskQueue().checkThread();

        if (Looper.getMainLooper() == Looper.myLooper()) {
            initWebView();
        } else  {
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    initWebView();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    final synchronized void initWebView() {
        log.debug("init webview");
        loadingWebView = new WebView(context);
        loadingWebView.getSettings().setJavaScriptEnabled(true);
        loadingWebView.getSettings().setDomStorageEnabled(true);
        loadingWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage msg) {
                String srcId = (msg.sourceId() == null ? "null" : msg.sourceId());
                if (msg.message().length() < 2)
                    log.debug("message too short JS: " + msg.message() + " at " + msg.lineNumber() +
                            ", " + srcId);
                else {
                    // Messages prefixed "I " are logged at info with the prefix removed.
                    if (msg.message().substring(0, 2).equals("I ")) {
                        log.info("JS: " + msg.message().substring(2) + " at " +
                                msg.lineNumber() + ", " + srcId);
                    } else {
                        log.debug("JS: " + msg.message() + " at " +
                                msg.lineNumber() + ", " + srcId);
                    }
                }
                return true;
            }
        });

        loadingWebView.addJavascriptInterface(new JsBridge(), "Android");
        String code = "<html><head>" +
                "<script>function ready() {" +
                "   console.log(\"ready at 2 (of 2)\");" +
                "};\n" +
                new String(brainScript)  + "; Android.onReady();" +
                "</script></head>" +
                "</html>";

        loadingWebView.loadDataWithBaseURL("", code, "text/html", "UTF-8", "");
    }

    /**
     * The caller holds the lock. The field is cleared at once, while the old view is torn down
     * later on the main thread.
     */
    private void destroyWebView() {
        if (activeWebView != null) {
            // WebView calls belong on the main thread, and onReady runs on the bridge thread.
            final WebView previous = activeWebView;
            mainHandler.post(new Runnable() {
                @Override public void run() {
                    previous.removeJavascriptInterface("Android");
                    previous.destroy();
                }
            });
            activeWebView = null;
        }
    }

    /**
     * Identical bytes are ignored. A null read keeps the previous script and reloads it if there
     * is one.
     */
    public final void onAssetUpdated(final String async) {
        TaskQueue.getInstance().post(new Runnable() {
            @Override public void run() {
                byte[] newBrain = assetsManager.getAssetBytes(eventHandlerKey);
                log.debug("on asset updated");
                if (newBrain != null) {
                    if (Arrays.equals(newBrain, brainScript)) {
                        log.debug("Same brain, skip");
                        return;
                    } else {
                        brainScript = newBrain;
                    }
                }
                synchronized (JsEventHandler.this) {
                    if (brainScript != null)
                        initWebViewSafely();
                }
            }
        });
    }

    /**
     * Returns null when there is no merged config, no active view, no reply within two seconds, or
     * a reply with an error or bad JSON. This blocks the task-queue thread, so replies must arrive
     * on another thread.
     */
    public final JSONObject calculateCurrentFlow(String eventName, String eventInfo) {
        taskQueue().checkThread();
        log.debug("calculateCurrentFlow " + eventName + " " + eventInfo);

        if (flowConfig == null) {
            log.debug("config not provided");
            return null;
        } else if (flowConfig.getMergedConfig() == null) {
            log.debug("merged config not provided");
            return null;
        }
        String inputStr = buildFlowScript(flowConfig.getMergedConfig(), eventName, eventInfo, deviceInfoJson);

        final String callbackId = UUID.randomUUID().toString();
        log.logValue("callbackId", callbackId);
        log.logValue("inputStr", inputStr);

        try {
            pendingInputs.put(callbackId, inputStr);

            mainHandler.post(new Runnable() {
                @Override public void run() { synchronized (JsEventHandler.this) {
                    if (activeWebView != null) {
                        String tocall = String.format("javascript:%s(\"%s\")", getCurrentFlowKey, callbackId);
                        log.logValue("tocall", tocall);
                        activeWebView.loadUrl(tocall);
                    } else {
                        log.debug("webview is not ready");
                        // Storing null at once ends the caller's wait instead of letting it time
                        // out.
                        storeResult(callbackId, null);
                    }
                } }
            });

            return parseResponse(waitForResponse(callbackId, callbackTimeoutMs));
        } finally {
            synchronized (this) {
                pendingInputs.remove(callbackId);
                pendingResults.remove(callbackId);
            }
        }
    }

    /**
     * Checking before waiting keeps a result stored earlier from being missed. It waits at most
     * once and returns null if nothing was stored for this id.
     */
    private synchronized String waitForResponse(String callbackId, int timeoutMs) {
        if (!pendingResults.containsKey(callbackId)) {
            try {
                wait(callbackTimeoutMs);
            } catch (InterruptedException e) {
                log.error(e.toString());
            }
        }
        String result = (String)pendingResults.get(callbackId);
        log.logValue("response size", ((result != null) ? result.length() : 0) + " for callback " +
                callbackId);
        pendingResults.remove(callbackId);
        return result;
    }

    /**
     * Results that arrive after the caller gave up are removed 4000 ms later on the main thread.
     * notifyAll wakes every waiting caller, and each one looks up its own id.
     */
    private synchronized void storeResult(final String callbackId, String result) {
        // put result here
        pendingResults.put(callbackId, result);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (JsEventHandler.this) {
                    pendingResults.remove(callbackId);
                }
            }
        }, callbackTimeoutMs * 2);
        // and notify
        notifyAll();
    }

    /**
     * Mirrors calculateCurrentFlow, using the state input and the state-change script function.
     */
    private JSONObject notifyStateChange() {
        taskQueue().checkThread();
        log.debug("onStateChange");
        if (flowConfig == null) {
            log.debug("config not provided");
            return null;
        } else if (flowConfig.getMergedConfig() == null) {
            log.debug("merged config not provided");
            return null;
        }
        String inputStr = buildStateScript(flowConfig.getMergedConfig(), deviceInfoJson);

        final String callbackId = UUID.randomUUID().toString();
        log.logValue("callbackId", callbackId);
        log.logValue("inputStr", inputStr);

        try {
            pendingInputs.put(callbackId, inputStr);

            mainHandler.post(new Runnable() {
                @Override public void run() { synchronized (JsEventHandler.this) {
                    if (activeWebView != null) {
                        String tocall = String.format("javascript:%s(\"%s\")", onStateChangeKey, callbackId);
                        log.logValue("tocall", tocall);
                        activeWebView.loadUrl(tocall);
                    } else {
                        storeResult(callbackId, null);
                    }
                } }
            });

            return parseResponse(waitForResponse(callbackId, callbackTimeoutMs));
        } finally {
            synchronized (this) {
                pendingInputs.remove(callbackId);
                pendingResults.remove(callbackId);
            }
        }
    }

    /**
     * A reply with an "error" key yields null and no listener call. Otherwise the listener is
     * called when config or dirty_events is present, with events converted to strings.
     */
    private JSONObject parseResponse(String rawOutputJson) {
        if (rawOutputJson == null)
            return null;

        try {
            JSONObject outputJson = new JSONObject(rawOutputJson);
            if (outputJson.has("error")) {
                log.error("error: " + outputJson.getString("error"));
                outputJson = null;
            }

            if (outputJson != null) {
                JSONObject newConfig = outputJson.optJSONObject(configKey);
                JSONArray dirtyEventsJson = outputJson.optJSONArray(dirtyEventsKey);

                List dirtyEvents = new ArrayList();
                if (dirtyEventsJson != null) {
                    for (int i = 0; i < dirtyEventsJson.length(); i++)
                        dirtyEvents.add(dirtyEventsJson.get(i).toString());
                }

                if ((newConfig != null) || (dirtyEventsJson != null))
                    notifyListener(newConfig, dirtyEvents);
            }

            if (outputJson != null)
                return outputJson.optJSONObject(outputKey);
            else
                return null;

        } catch (JSONException e) {
            log.logThrowable(e);
            return null;
        }
    }

    public final synchronized void setListener(FlowListener listener) {
        this.listener = listener;
    }

    private synchronized void notifyListener(JSONObject newConfig, List dirtyEvents) {
        taskQueue().checkThread();

        if (listener != null)
            listener.onFlowUpdated(newConfig, dirtyEvents);
    }


    /**
     * Posted from onReady so that the listener runs on the task-queue thread.
     */
    protected final synchronized void notifyFlowReady() {
        taskQueue().checkThread();

        if (listener != null)
            listener.onFlowReady();
    }

    final class JsBridge {
        @JavascriptInterface
        public final void onReady() { synchronized (JsEventHandler.this) {
            log.debug("ready at 1 (of 2)");
            destroyWebView();
            activeWebView = loadingWebView;

            taskQueue().post(new Runnable() {
                @Override public void run() {
                    notifyFlowReady();
                }
            });

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (JsEventHandler.this) {
                        activeWebView.loadUrl("javascript:ready()");
                    }
                }
            });
        } }

        @JavascriptInterface
        public final String getInputParams(String callbackId) { synchronized (JsEventHandler.this) {
            return (String) pendingInputs.get(callbackId);
        } }

        @JavascriptInterface
        public final void onResult(String callbackId, String resultStr) {
            log.logValue("onResult callbackId", callbackId);
            log.logValue("result", resultStr);
            storeResult(callbackId, resultStr);
        }
    }
}
