/*
 * Keeps four JSON config scopes in an array ordered by each scope's merge index, merges them into
 * one JSON wrapped in a ConfigJson, and tells listeners after each merge. Construction posts an
 * initial load to the ObrorioThread, which either restores every scope from Storage or seeds a
 * default scope that says where to download it. Asset updates replace a non-SDK scope, prune SDK
 * nodes that no other scope still holds, and merge again. Edits made through the merged ConfigJson
 * collect in a pending change set, which a head-posted update applies to the SDK scope. Each scope
 * change schedules a delayed, coalesced write to Storage.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.assets.AssetsManager;
import com.obrorio.android.downloader.DownloaderConfig;
import com.obrorio.android.internal.ObrorioThread;
import com.obrorio.android.logger.Logger;
import com.obrorio.android.services.Router;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Router.Delegate {
    /**
     * The merge index is both the slot in the scopes array and the order in which scopes are
     * handed to the merge: USER_CONFIG at 0 through DEFAULT_CONFIG at 3.
     */
    public enum Scope {
        DEFAULT_CONFIG("default_config", 3),
        APP_CONFIG("app_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0);

        private String level;
        private int mergeNodeIdx;

        Scope(String level, int mergeNodeIdx) {
            this.level = level;
            this.mergeNodeIdx = mergeNodeIdx;
        }

        /**
         * Matches the level string such as "app_config", not the constant name, so "APP_CONFIG"
         * finds nothing; an unknown or null name gives null.
         */
        public static Scope resolveScope(String name){
            for (Scope s : Scope.values()) {
                if (s.toString().equals(name)) {
                    return s;
                }
            }
            return null;
        }

        public int getMergeNodeIdx(){
            return mergeNodeIdx;
        }

        @Override
        public String toString() {
            return level;
        }

        /**
         * For example, APP_CONFIG gives "ttl_app_config".
         */
        public String getTtlKey(){
            return "ttl_" + this.toString();
        }
    }

    protected ObrorioThread getObrorioThread(){
        return ObrorioThread.getInstance();
    }

    private static String DEFAULT_CONFIG_URL = "https://assets.cdn.example/api/config/default/";

    public interface Storage {
        boolean hasConfigData();
        void saveConfigScope(Scope scope, JSONObject json) throws IOException;
        JSONObject readConfigScope(Scope scope) throws IOException, JSONException;
    }

    public interface OnConfigChangeListener {
        void onChange(ConfigJson mergedConfig, JSONObject diff, JSONObject partialChanges);
    }

    /**
     * Batches scope writes: scheduleFlush marks a scope dirty and re-posts the single doFlush
     * runnable, so a burst of changes leads to one write pass.
     */
    public static class StaticConfigSaver {
        interface ScopeProvider {
            JSONObject getScope(Scope scope);
        }

        Logger logger = Logger.getRootLogger().createChildLogger(this);
        private final Storage storage;
        private final ScopeProvider scopeProvider;

        private Set<Scope> dirtyStorageScopes = new HashSet<Scope>();
        /**
         * Stays null until the first schedule or flush, and is then the base for the 30-second
         * spacing between writes.
         */
        private Long lastExecutedTimeStamp = null;

        public Storage getStorage() {
            return storage;
        }

        /**
         * Saves whatever JSON the provider holds when the flush runs, not when it was scheduled;
         * an IOException for one scope is logged and the loop goes on to the next.
         */
        private Runnable doFlush = new Runnable() {
            @Override
            public void run() {
                getObrorioThread().check();
                logger.d("flush!");

                for (Scope scope : dirtyStorageScopes) {
                    try {
                        logger.v("scope", scope);
                        storage.saveConfigScope(scope, scopeProvider.getScope(scope));
                    } catch (IOException error) {
                        logger.e(error);
                    }
                }

                lastExecutedTimeStamp = new Date().getTime();
            }
        };

        public StaticConfigSaver(Storage aStorage, ScopeProvider aProvider) {
            getObrorioThread().check();
            logger.d("saver");
            storage = aStorage;
            scopeProvider = aProvider;
        }

        public void scheduleFlush(Scope aScope) {
            getObrorioThread().check();
            logger.d("scheduleFlush");
            logger.v("scope", aScope);

            dirtyStorageScopes.add(aScope);

            // On the first call there has been no flush yet, so the base becomes now and the delay
            // is a full 30 seconds.
            if (lastExecutedTimeStamp == null) {
                lastExecutedTimeStamp = new Date().getTime();
            }

            // Delay until 30 s after the last flush: if the last flush was at t=0 and this call
            // comes at t=10000, then delta=20000.
            long delta = lastExecutedTimeStamp + 30000 - new Date().getTime();
            logger.v("delta", delta);
            // Removing before posting leaves at most one pending flush, so later schedules replace
            // the earlier timer rather than adding to it.
            getObrorioThread().removeCallback(doFlush);
            getObrorioThread().postDelayed(doFlush, delta);
        }

        protected ObrorioThread getObrorioThread(){
            return ObrorioThread.getInstance();
        }
    }

    /**
     * Holds whichever load is still queued, so partialUpdateCallback can run it early; each load
     * clears it when it starts.
     */
    private Runnable initialCallback;

    private Logger logger;
    private AssetsManager assetsManager;
    private ArrayList<OnConfigChangeListener> listeners;
    private final StaticConfigSaver saver;

    /**
     * Sized by the largest merge index, which gives four slots.
     */
    private JSONObject scopes[] = new JSONObject[Scope.DEFAULT_CONFIG.getMergeNodeIdx() + 1];
    private JSONObject mergedJson;
    private ConfigJson mergedConfig;
    /**
     * Pending edits keyed by path; null means none are waiting. It is read and replaced only under
     * the Configuration lock.
     */
    private JSONObject syncPartialChanges;

    /**
     * Reads scopes in Scope.values() order (default, app, sdk, user), and a scope stored as null
     * becomes an empty object. The first read error stops the loop and falls back to the default
     * init. Slots already read stay loaded, the failing slot stays null, and the later slots keep
     * what they held before.
     */
    private Runnable restoreStateCallback = new Runnable() {
        @Override
        public void run() {
            initialCallback = null;
            getObrorioThread().check();
            logger.d("restore state");

            boolean hasError = false;
            for (Scope s : Scope.values()) {
                int idx = s.getMergeNodeIdx();
                scopes[idx] = null;
                try {
                    scopes[idx] = saver.getStorage().readConfigScope(s);
                } catch (Exception e) {
                    logger.e(e);
                    hasError = true;
                }
                if (hasError) {
                    break;
                }

                if (scopes[idx] == null) {
                    scopes[idx] = new JSONObject();
                }
            }

            if (hasError) {
                initDefaultConfigRunnable.run();
            } else {
                regenerateMergedConfig();
            }
        }
    };

    /**
     * Builds the default scope in code: ttl 60, a "urls.default_config" entry from UrlConfig, and
     * "download" retry settings. setScope then queues it for saving, and the scopes are merged
     * again.
     */
    private Runnable initDefaultConfigRunnable = new Runnable() {
        @Override
        public void run() {
            initialCallback = null;

            getObrorioThread().check();
            logger.d("populate default(init) config");
            try {
                UrlConfig url = new UrlConfig(null);
                url.setUrl(DEFAULT_CONFIG_URL);
                url.addUrlInfo(UrlConfig.UrlInfo.System);
                url.addUrlInfo(UrlConfig.UrlInfo.DeviceIds);
                url.addUrlInfo(UrlConfig.UrlInfo.User);
                url.addUrlInfo(UrlConfig.UrlInfo.App);

                DownloaderConfig downloader = new DownloaderConfig(null);
                downloader.setRetryCoef(2.0);
                downloader.setRetryInitialDelaySecs(10.0);
                downloader.setRetryMaxCount(-1);
                downloader.setRetryMaxDelaySecs(30);
                downloader.setTimeout(10);

                // The ttl key is built from the scope, so here it reads "ttl_default_config".
                setScope(Scope.DEFAULT_CONFIG, new JSONObject("{\"" + Scope.DEFAULT_CONFIG.getTtlKey() + "\" : 60, "
                        + "\"urls\" : {"
                        + "               \"default_config\" : " + url.toJSONString() + "}, "
                        + "\"download\" : " + downloader.toJSONString() + "}"));

                regenerateMergedConfig();
            } catch (JSONException aError) {
                logger.e(aError);
            }
        }
    };

    public Configuration(Router router, AssetsManager assetsManager, Storage storage){
        super();

        // Empty objects let the merge at the end of the constructor, and any early edits, work
        // before the posted load has run.
        for (int i = 0; i < scopes.length; ++i) {
            scopes[i] = new JSONObject();
        }
        this.logger = Logger.getRootLogger().createChildLogger(this);
        this.mergedJson = new JSONObject();
        this.mergedConfig = new ConfigJson();
        this.syncPartialChanges = null;
        this.initialCallback = null;
        this.listeners = new ArrayList<OnConfigChangeListener>();

        getObrorioThread().check();
        this.assetsManager = assetsManager;

        saver = new StaticConfigSaver(storage, new StaticConfigSaver.ScopeProvider() {
            @Override
            public JSONObject getScope(Scope scope) {
                return scopes[scope.getMergeNodeIdx()];
            }
        });

        // Without stored data there is nothing to restore, so the default config is built in its
        // place.
        if (storage.hasConfigData()) {
            initialCallback = restoreStateCallback;
        } else {
            initialCallback = initDefaultConfigRunnable;
        }
        // The load is posted, not run, so it happens on the ObrorioThread after construction
        // ends.
        getObrorioThread().post(initialCallback);

        // Registers a listener for every scope except SDK_CONFIG, keyed by the scope's level
        // string; the SDK scope changes only through partial updates and pruning.
        for (Scope s : Scope.values()) {
            if (s == Scope.SDK_CONFIG) {
                continue;
            }

            final Scope scope = s;
            assetsManager.subscribeOnAssetUpdated(s.toString(), new AssetsManager.OnAssetUpdatedListener() {
                @Override
                public void onUpdated(final String assetId) {
                    // Scope handling is re-posted to the ObrorioThread, since setScope and
                    // regenerateMergedConfig check that they run there.
                    getObrorioThread().post(new Runnable() {
                        @Override
                        public void run() {
                            // The asset is looked up by the scope's level string; assetId is only
                            // logged.
                            byte[] data = assetsManager.getDownloadedAsset(scope.toString());
                            String dataStr = new String(data);

                            logger.d("asset is udpated");
                            logger.v("assetId", assetId);
                            logger.v("scope", scope);
                            logger.v("data", dataStr);

                            try {
                                JSONObject newJson = new JSONObject(dataStr);
                                // The pruning step runs before setScope so it can compare the
                                // scope as it was with the new JSON.
                                JSONObject oldJson = scopes[scope.getMergeNodeIdx()];
                                if (oldJson != null) {
                                    runSdkScopeGc(scope, oldJson, newJson);
                                }
                                setScope(scope, newJson);
                                regenerateMergedConfig();
                            } catch (JSONException e) {
                                logger.e(e);
                            }
                        }
                    });
                }
            });
        }

        // Router messages for these two types reach gotMessage through the Delegate interface.
        ComBusDownloadConfigMsg.subscribe(router, this);
        ComBusUpdateConfigMsg.subscribe(router, this);

        // Until the posted load runs, this merge sees only the empty scopes.
        regenerateMergedConfig();
    }

    protected void setScope(Scope scope, JSONObject newJson) {
        getObrorioThread().check();
        logger.d("set scope " + scope.toString());
        logger.v("newJson", newJson);

        // Copies a plain "ttl" into the scope's own key, so {"ttl":60} set on APP_CONFIG also
        // gains "ttl_app_config":60. The passed object is changed in place.
        if (newJson.has("ttl")) {
            try {
                newJson.put(scope.getTtlKey(), newJson.get("ttl"));
            } catch (JSONException e) {
                logger.e(e);
            }
        }

        scopes[scope.getMergeNodeIdx()] = newJson;
        saver.scheduleFlush(scope);
    }

    /**
     * Rebuilds the merged JSON from all slots and treats a null result as empty. If the merge
     * throws, the previous merged config stays and no listener is called. Listeners receive null
     * diff and changes, which marks a full rebuild.
     */
    protected void regenerateMergedConfig(){
        getObrorioThread().check();
        logger.v("regenerate merged config");
        try {
            mergedJson = (JSONObject) DummyJson.getMergedJSON(scopes);
            mergedJson = mergedJson == null? new JSONObject(): mergedJson;
            initMergedConfig();
        } catch (JSONException aError) {
            logger.e("Unable to merge scopes");
            logger.e(aError);
            return;
        }

        for (OnConfigChangeListener l : listeners) {
            l.onChange(mergedConfig, null, null);
        }
    }

    /**
     * Each rebuild makes a new ConfigJson, so a listener registered on the old instance hears no
     * later edits; only the listener added here is carried over.
     */
    private void initMergedConfig() {
        mergedConfig = new ConfigJson(mergedJson);
        mergedConfig.addOnChangeListener(new ConfigJson.OnChangeListener() {
            @Override
            public void onChanged(String[] path, String key, Object newValue) {
                logger.d("onChanged");
                logger.v("path", Arrays.toString(path));
                logger.v("key", key);
                logger.v("newValue", newValue);
                // This can be entered from threads other than the ObrorioThread, so
                // syncPartialChanges is guarded by the same lock partialUpdateCallback uses.
                synchronized (Configuration.this) {
                    if (syncPartialChanges == null) {
                        syncPartialChanges = new JSONObject();
                    }
                    try {
                        JSONObject jsonAtPath = DummyJson.initPath(syncPartialChanges, path);
                        if (newValue == null) {
                            // org.json's put with a null value removes the key, so JSONObject.NULL
                            // is stored to keep a deletion as a recorded change.
                            jsonAtPath.put(key, JSONObject.NULL);
                        } else {
                            jsonAtPath.put(key, newValue);
                        }
                    } catch (JSONException aError) {
                        logger.e(aError);
                    }
                }
                // Remove-then-postHead keeps one queued update and runs it before other queued
                // work.
                getObrorioThread().removeCallback(partialUpdateCallback);
                getObrorioThread().postHead(partialUpdateCallback);
            }
        });
    }

    /**
     * If the initial load is still queued, it is run first so the edits apply on top of loaded
     * scopes, and this update is queued again. Otherwise the pending set is swapped out under the
     * lock, so edits made meanwhile start a fresh set. The detached changes are applied to the SDK
     * slot while the merged JSON is updated, and the SDK scope is queued for saving.
     */
    private Runnable partialUpdateCallback = new Runnable() {
        @Override
        public void run() {
            getObrorioThread().check();
            JSONObject syncPartialChangesDetached;
            if (initialCallback != null) {
                getObrorioThread().removeCallback(initialCallback);
                initialCallback.run();
                initialCallback = null;
                getObrorioThread().removeCallback(partialUpdateCallback);
                getObrorioThread().postHead(partialUpdateCallback);
                return;
            }
            logger.v("partial update");

            JSONObject diff = null;

            synchronized (Configuration.this) {
                syncPartialChangesDetached = syncPartialChanges;
                syncPartialChanges = null;
            }

            if (syncPartialChangesDetached != null) {
                logger.v("syncPartialChanges", syncPartialChangesDetached);
                try {
                    if (scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] == null)
                        scopes[Scope.SDK_CONFIG.getMergeNodeIdx()] = new JSONObject();
                    diff = DummyJson.updateMergedJSON(mergedJson,
                            scopes,
                            Scope.SDK_CONFIG.getMergeNodeIdx(),
                            syncPartialChangesDetached,
                            logger);
                    saver.scheduleFlush(Scope.SDK_CONFIG);
                } catch (JSONException aError) {
                    logger.e(aError);
                    return;
                }
                logger.v("theChange", diff);
            } else {
                logger.v("nothing to do");
            }

            // Listeners are called, and a new ConfigJson built, only when the update reports a
            // diff.
            if (diff != null) {
                initMergedConfig();
                for (OnConfigChangeListener l : listeners) {
                    l.onChange(mergedConfig, diff, syncPartialChangesDetached);
                }
            }
        }
    };

    // Drops SDK-scope nodes that were removed from the updated scope and exist in no other scope
    protected void runSdkScopeGc(Scope scope, JSONObject oldJson, JSONObject newJson) throws JSONException {
        JSONObject sdkJson = scopes[Scope.SDK_CONFIG.getMergeNodeIdx()];

        if (sdkJson == null) {
            return;
        }

        // Paths present in the old scope but absent from the new one; with none, nothing is pruned
        // and setScope is not called.
        ArrayList<String[]> removedNodes = DummyJson.getRemovedPaths(oldJson, newJson);
        boolean hasRemoved = false;

        if (removedNodes.size() > 0) {
            // Works on a clone, so the live SDK slot changes only through setScope and only when
            // something was removed.
            sdkJson = (JSONObject) DummyJson.cloneJSON(sdkJson);
            for (String[] path : removedNodes){
                Object sdkNodeObj = DummyJson.getAtPath(sdkJson, path);
                // Only object nodes are candidates. For example, if the app scope drops "ads" and
                // the SDK scope holds an "ads" object that neither user nor default config has,
                // "ads" and any parents it leaves empty are removed.
                if (sdkNodeObj != null && sdkNodeObj instanceof  JSONObject) {
                    boolean foundNode = false;

                    for (Scope s : Scope.values()) {
                        if (s == Scope.SDK_CONFIG) {
                            continue;
                        }
                        if (s == scope) {
                            continue;
                        }

                        JSONObject toCheck = scopes[s.getMergeNodeIdx()];

                        if (toCheck == null) {
                            continue;
                        }

                        Object checkScopeObj = DummyJson.getAtPath(toCheck, path);
                        if (checkScopeObj != null && checkScopeObj instanceof  JSONObject) {
                            foundNode = true;
                        }
                    }

                    if (!foundNode) {
                        DummyJson.removePathAndEmptyParents(sdkJson, path);
                        // Builds a dotted path for the log, for example ["a","b"] becomes ".a.b".
                        String v = "";
                        for (String s : path) {
                            v += "." + s;
                        }
                        logger.v("gc", v);

                        hasRemoved = true;
                    }
                }
            }
        }

        if (hasRemoved) {
            setScope(Scope.SDK_CONFIG, sdkJson);
        }
    }

    @Override
    public void gotMessage(String messageType, JSONObject messageBody) {
        getObrorioThread().check();
        logger.d("gotMessage(" + messageType + "): updating");
        if (ComBusUpdateConfigMsg.isValid(messageType, messageBody)) {
            ComBusUpdateConfigMsg msg = new ComBusUpdateConfigMsg(messageType, messageBody);
            assetsManager.forceRewrite(msg.getScope().toString(), messageBody.toString().getBytes());
        } else if (ComBusDownloadConfigMsg.isValid(messageType, messageBody)) {
            ComBusDownloadConfigMsg msg = new ComBusDownloadConfigMsg(messageType, messageBody);
            assetsManager.forceDownload(msg.getScope().toString());
        }
    }

    public boolean hasAppConfig(){
        // True only if the app slot exists and has at least one key.
        return scopes[Scope.APP_CONFIG.getMergeNodeIdx()] != null && scopes[Scope.APP_CONFIG.getMergeNodeIdx()].length() > 0;
    }

    public void mergePartialChanges(JSONObject newPartialChanges) {
        try {
            // New changes are merged with any that are still pending. If the merge fails, the
            // pending set stays as it was. The lock is the one the recorder and the update take.
            synchronized (this) {
                syncPartialChanges = (JSONObject)DummyJson.getMergedJSON(
                                                    new JSONObject[]{newPartialChanges,syncPartialChanges});
            }
        } catch (JSONException ex) {
            logger.e(ex);
        }
        // Makes no ObrorioThread check. The lock and the head post move the work onto that thread,
        // with one update queued.
        getObrorioThread().removeCallback(partialUpdateCallback);
        getObrorioThread().postHead(partialUpdateCallback);
    }

    public void subscribeOnChangeListener (OnConfigChangeListener listener) {
        getObrorioThread().check();
        // Listeners get every later full rebuild and every partial update that has a diff.
        listeners.add(listener);
    }

    public ConfigJson getMergedConfig() {
        getObrorioThread().check();
        // A rebuild swaps in a new instance, so a reference kept by a caller stops following
        // changes.
        return mergedConfig;
    }
}
