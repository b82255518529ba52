/*
 * Keeps one JSONObject per configuration scope in an array indexed by scope id, merges them into a
 * single configuration, and tells registered listeners whenever that merged result changes. The
 * constructor posts a load task that either restores every scope from the ConfigStore or builds a
 * built-in default scope. After that, asset updates and dispatcher messages feed new scope JSON
 * through updateScope, while partial changes collect in pendingPartial and are applied to the SDK
 * scope by a task posted at the front of the queue. Each write goes through storeScope, which
 * marks the scope dirty in ConfigSaver so a throttled flush persists it later. Most methods check
 * they run on the TaskQueue thread; pendingPartial is also guarded by the manager's monitor.
 */
package com.obrorio.android.configuration;

import com.obrorio.android.asset.AssetManager;
import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.download.DownloadConfig;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.messaging.BeaconScheduler.MessageDispatcher;
import com.obrorio.android.storage.MessageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main configuration manager. Receives downloaded and initial configuration values
 * and merges them together to form the final configuration.
 * Operations are expected to run on the TaskQueue thread.
 */
public final class ConfigManager implements MessageListener {
    /** Saver wraps the loading from the configuration store **/
    public static final class ConfigSaver {
        /** A helper to retrieve the current scope config */
        static class ScopeSource {
            /**
             * Manager whose scopeConfigs array is read at flush time, so a flush saves whatever
             * object the slot holds when it runs, not when it was scheduled.
             */
            final ConfigManager owner;

            ScopeSource(ConfigManager owner_) {
                this.owner = owner_;
            }
            public JSONObject getScopeConfig(ConfigScope scope) {
                // Can return null when restoreTask stopped part-way and left a slot null.
                return owner.scopeConfigs[scope.getId()];
            }
        }
        
        Logger logger = Logger.getRoot().forObject(this);

        private final ConfigStore store;
        private final ScopeSource source;
        public final ConfigStore getStore() {
            return store;
        }

        /** Scopes to flush **/
        Set dirtyScopes = new HashSet();
        /**
         * Time of last flush, set to null if the time has not been set yet.
         */
        private Long lastFlush = null;

        /** Initializes saver and connect it to the owner **/
        public ConfigSaver(ConfigStore store_, ScopeSource source_) {
            // Must be built on the queue thread; ConfigManager's constructor, which also checks
            // the thread, creates it.
            handler().checkThread();
            logger.debug("saver");
            this.store = store_;
            this.source = source_;
        }

        /** Schedules a new flush for the scope. A flush will be postponed until 30 seconds have elapsed since last one **/
        public final void scheduleFlush(ConfigScope scope) {
            handler().checkThread();
            logger.logValue("scheduleFlush", scope);
            dirtyScopes.add(scope);
            // On the first call there is no earlier flush, so now counts as the last one and the
            // first flush waits the full 30 seconds.
            if (lastFlush == null) {
                lastFlush = (new Date()).getTime();
            }
            // Example: lastFlush 100000 ms and now 112000 ms gives 100000 + 30000 - 112000 = 18000
            // ms; once more than 30 s have passed, delta is negative and is passed on as is.
            long delta = lastFlush + 30 * 1000 - (new Date()).getTime();
            logger.logValue("delta", delta);
            // Removing before reposting keeps a single pending flush, and because delta is
            // measured from lastFlush, repeated calls do not push the flush further out.
            handler().remove(flushTask);
            handler().postDelayed(flushTask, delta);
        }

        public final void flushNow() {
            // Posts rather than runs, so the forced flush happens on the queue thread after work
            // already queued.
            handler().post(new ForceFlushTask(this));
        }

        /** flush task **/
        Runnable flushTask = new Runnable() {
            private ConfigSaver saver = ConfigSaver.this;
            
            public void run() {
                saver.handler().checkThread();
                saver.logger.debug("flush!");
                // Each dirty scope is saved on its own; an IOException is logged and the loop
                // continues with the next scope.
                for (Iterator it = saver.dirtyScopes.iterator(); it.hasNext();) {
                    ConfigScope i = (ConfigScope)it.next();
                    try {
                        saver.logger.logValue("scope", i);
                        saver.store.saveScope(i, saver.source.getScopeConfig(i));
                    } catch (IOException e) {
                        saver.logger.logThrowable(e);
                    }
                }
                // Set after all saves, so the next scheduleFlush counts its 30 seconds from the
                // end of this flush.
                saver.lastFlush = (new Date()).getTime();
            }
        };

        /**
         * Same singleton the manager uses, so the saver's tasks share the manager's thread.
         */
        protected static TaskQueue handler() {
            return TaskQueue.getInstance();
        }
    }

    /** Scheduler used by the load and update tasks */
    protected static TaskQueue scheduler() {
        return TaskQueue.getInstance();
    }

    /* Default configuration url */
    private static String defaultConfigUrl = "https://assets.example/api/config/default/";
    Logger logger = Logger.getRoot().forObject(this);

    /** Array of JsonObjects for different configuration scopes **/
    JSONObject scopeConfigs[] = new JSONObject[ConfigScope.DEFAULT_CONFIG.getId() + 1]; 

    /** Final merged config **/
    private JSONObject mergedConfig = new JSONObject();

    /** The ObservableJsonConfiguration instance, wraps mergedConfig */
    private ObservableJsonConfiguration config = new ObservableJsonConfiguration();

    public ConfigManager(MessageDispatcher dispatcher, AssetManager assetStore_, ConfigStore configStore) {
        // Every slot starts as an empty object, so the merge below and early readers never see
        // null before the load task runs.
        for (int i = 0; i < scopeConfigs.length; ++i) {
            scopeConfigs[i] = new JSONObject();
        }
        // Field initializers, including restoreTask, populateDefaultTask and listeners, have
        // already run at this point, so they can be used below.
        TaskQueue.getInstance().checkThread();
        logger.debug("new Configuration");

        this.assetStore = assetStore_;
        saver = new ConfigSaver(configStore, new ConfigSaver.ScopeSource(this));
        // A store with data is restored from; otherwise the built-in default config is created.
        if (configStore.isReady()) {
            pendingLoad = restoreTask;
        } else {
            pendingLoad = populateDefaultTask;
        }        
        // The load is queued, not run, so it happens after construction; pendingLoad keeps a
        // reference so partialUpdateTask can run it early.
        TaskQueue.getInstance().post(pendingLoad);       

        /* Connect asset added/updated handlers */
        for (ConfigScope i : ConfigScope.values()) {
            // SDK_CONFIG gets no asset subscription; it is written only by partial updates and by
            // removal of unused paths.
            if (i.equals(ConfigScope.SDK_CONFIG)) continue;
            final AssetManager assetManager = assetStore_;
            final ConfigScope scope = i;
            
            assetStore_.subscribeOnAssetUpdated(i.toString(), new AssetManager.Listener() {

                public void onAssetUpdated(String name) {
                    final String assetName = name;
                    // The asset callback reposts onto the scheduler so updateScope and storeScope
                    // pass their thread checks.
                    scheduler().post(new Runnable() {

                        public void run() {
                            // Reads the asset named after the scope, not the name passed to the
                            // callback.
                            byte data[] = assetManager.getAssetBytes(scope.toString());
                            String json = data == null ? null : new String(data);
                            logger.debug((new StringBuilder("asset is updated ")).append(assetName).append(" ").append(scope).append(" ").append(this).toString());
                            logger.logValue("data", json);
                            // A missing or empty asset leaves the scope unchanged.
                            if (data == null || data.length == 0)
                                return;
                            try {
                                // Invalid JSON is logged and the scope keeps its previous value.
                                updateScope(scope, new JSONObject(json));
                            } catch (JSONException e) {
                                logger.logThrowable(e);
                            }
                        }
                    });                    
                }

            });
        }
        
        // Both the update_* command names and the plain scope names are registered; onMessage
        // tells them apart.
        dispatcher.addHandler("update_default_config", this);
        dispatcher.addHandler("update_app_config", this);
        dispatcher.addHandler("update_user_config", this);

        dispatcher.addHandler(ConfigScope.DEFAULT_CONFIG.toString(), this);
        dispatcher.addHandler(ConfigScope.APP_CONFIG.toString(), this);
        dispatcher.addHandler(ConfigScope.USER_CONFIG.toString(), this);

        // Merges the empty slots at once so getConfig returns a configuration before the load task
        // has run.
        regenerateMerged();
    }   

    /** Saver for the configuration to be persisted */ 
    private final ConfigSaver saver;

    /**
     * The load task still waiting to run, or null once it has started.
     */
    private Runnable pendingLoad = null;
    private Runnable restoreTask = new Runnable() {
        public void run() {
            // Cleared first so partialUpdateTask will not run this task a second time.
            pendingLoad = null;

            scheduler().checkThread();
            logger.debug("restore state");

            boolean hasException = false;

            // Scopes load in enum order: DEFAULT, APP, OFFERS_API, SDK, USER.
            for (ConfigScope i : ConfigScope.values()) {
                // Nulled before loading, so a scope whose load throws is left null.
                scopeConfigs[i.getId()] = null;
                try {
                    scopeConfigs[i.getId()] = saver.getStore().loadScope(i);
                } catch (Exception e) {
                    logger.logThrowable(e);
                    hasException = true;
                }
                // The first failure stops the loop; scopes after it keep the empty objects set by
                // the constructor.
                if (hasException)
                    break;
                // A store that returns null for a scope gives that scope an empty object.
                if (scopeConfigs[i.getId()] == null) {
                    scopeConfigs[i.getId()] = new JSONObject();
                }
            }

            if (hasException) {
                // On failure only DEFAULT_CONFIG is rebuilt; scopes loaded before the failure stay
                // as loaded.
                populateDefaultTask.run();
            } else {
                regenerateMerged();
            }

        }
    };

    private Runnable populateDefaultTask = new Runnable() {
        public void run() {
            pendingLoad = null;

            scheduler().checkThread();
            logger.debug("populate default(init) config");
            try {
                /* default config urls */

                final UrlConfiguration urlConfiguration = new UrlConfiguration(null);
                urlConfiguration.setUrl(defaultConfigUrl);
                urlConfiguration.setUrlInfo(UrlConfiguration.UrlInfo.System);
                urlConfiguration.setUrlInfo(UrlConfiguration.UrlInfo.DeviceIds);
                urlConfiguration.setUrlInfo(UrlConfiguration.UrlInfo.User);
                urlConfiguration.setUrlInfo(UrlConfiguration.UrlInfo.App);

                /* default download config */
                final DownloadConfig downloadConfig = new DownloadConfig(null);
                // These download settings are written into the default config exactly as set here.
                downloadConfig.setCoefficient(Double.valueOf(2.0));
                downloadConfig.setInitialDelay(10.0);
                downloadConfig.setMaxCount(-1);
                downloadConfig.setMaxDelay(30);
                downloadConfig.setTimeout(10);

                /* create default config */
                JSONObject defaultConfig = new JSONObject((new StringBuilder("{\"")).append(ConfigManager.ConfigScope.DEFAULT_CONFIG.getTtlKey()).append("\" : 60, \"urls\" : {").append("               \"default_config\" : ").append(urlConfiguration.getJsonString()).append("}, \"download\" : ").append(downloadConfig.getJsonString()).append("}").toString());

                // The built JSON has the shape {"ttl_default_config": 60, "urls":
                // {"default_config": <url config>}, "download": <download config>}; storeScope
                // also schedules a flush so it is persisted.
                storeScope(ConfigManager.ConfigScope.DEFAULT_CONFIG, defaultConfig);
                logger.logValue("initial config", scopeConfigs[ConfigManager.ConfigScope.DEFAULT_CONFIG.getId()]);
                regenerateMerged();
            } catch (JSONException e) {
                logger.logThrowable(e);
            }
        }
    };

    /**
     * Replaces one scope and first removes SDK_CONFIG object paths that the change leaves unused
     * by every other scope.
     */
    public final void updateScope(ConfigScope scope, JSONObject newJson) throws JSONException {
        JSONObject scopeJson = scopeConfigs[scope.getId()] ;
        JSONObject sdkConfig;
        // Removal runs only when both the old scope JSON and the SDK slot exist; the new JSON is
        // stored either way.
        if (scopeJson != null && (sdkConfig = scopeConfigs[ConfigScope.SDK_CONFIG.getId()]) != null) {
        ArrayList changedPaths = ConfigJson.diffKeyPaths(scopeJson, newJson);
        boolean updated = false;

        if (changedPaths.size() > 0) {
            // Works on a deep copy so the live SDK slot changes only through storeScope below.
            sdkConfig = (JSONObject)ConfigJson.deepCopy(sdkConfig);
            for (Iterator it = changedPaths.iterator(); it.hasNext();) {
                String path[] = (String[])it.next();
                Object value = null;
                // Only changed paths that lead to a JSONObject inside the SDK config are
                // candidates.
                if ((value = ConfigJson.getByPath(sdkConfig, path)) != null && (value instanceof JSONObject)) {
                    boolean garbage = true;
                    // A path is kept if any scope other than SDK and the one being updated holds a
                    // JSONObject there.
                    for (ConfigScope testScope : ConfigScope.values()) {
                        if (testScope.equals(ConfigScope.SDK_CONFIG) || testScope.equals(scope))
                            continue;
                        JSONObject testScopeJson = scopeConfigs[testScope.getId()] ;
                        if (testScopeJson == null)
                            continue;
                        value = null;
                        if ((value = ConfigJson.getByPath(testScopeJson, path)) != null && (value instanceof JSONObject))
                            garbage = false;
                    }
                    // Example: app_config drops "offers", sdk_config has an "offers" object, and
                    // no other scope has one, so "offers" is removed from the SDK copy.
                    if (garbage) {
                        ConfigJson.removePath(sdkConfig, path);
                        // Builds a dotted path for the log, with a leading dot, for example
                        // ".offers.list".
                        String pathS = "";
                        String parts[] = path;
                        int partCount = parts.length;
                        for (int j = 0; j < partCount; j++) {
                            String p = parts[j];
                            pathS = (new StringBuilder(String.valueOf(pathS))).append(".").append(p).toString();
                        }
                        logger.logValue("gc", pathS);
                        updated = true;
                    }
                }
            }

        }
        // The SDK scope is stored and flushed only when at least one path was removed.
        if (updated)
            storeScope(ConfigScope.SDK_CONFIG, sdkConfig);
        }
        storeScope(scope, newJson);
        regenerateMerged();
    }

    /**
     * Sets scope to given JSONObject
     */
    protected final void storeScope(ConfigScope scope, JSONObject newJson) {
        // Changes the live scope array, so it must run on the queue thread.
        TaskQueue.getInstance().checkThread();
        logger.debug((new StringBuilder("set scope ")).append(scope.toString()).toString());
        logger.logValue("newJson", newJson);
        // A plain "ttl" is copied under the scope's own key, for example app_config {"ttl": 120}
        // also gets "ttl_app_config": 120; newJson itself is changed.
        if (newJson.has("ttl"))
            try {
                newJson.put(scope.getTtlKey(), newJson.get("ttl"));
            } catch (JSONException e) {
                logger.logThrowable(e);
            }
        // The caller's object becomes the stored slot; later changes to it also reach the stored
        // scope.
        scopeConfigs[scope.getId()] = newJson;
        // Persistence is deferred to the saver's throttled flush.
        saver.scheduleFlush(scope);
    }

    /**
     * Updates merged configuration.
     */
    protected final void regenerateMerged() {
        
        TaskQueue.getInstance().checkThread();
        logger.verbose("regenerate merged config");
        try {
            // The array is ordered by scope id, so USER_CONFIG is element 0 and DEFAULT_CONFIG the
            // last.
            mergedConfig = (JSONObject)ConfigJson.mergeValues(scopeConfigs);
            // A null merge result becomes an empty object so config always wraps a JSONObject.
            mergedConfig = mergedConfig != null ? mergedConfig : new JSONObject();

            rebuildConfig();


        } catch (JSONException e) {
            logger.error("Unable to merge scopes");
            logger.logThrowable(e);
            return;
        }
        for (Iterator it = listeners.iterator(); it.hasNext();) {
            ConfigListener listener = (ConfigListener)it.next();
            // Null change and partial mark a full rebuild rather than a partial update.
            listener.onChanged(config, null, null);
        }
    }
    
    private void rebuildConfig() {
        // A new wrapper is built each time, so objects returned earlier by getConfig keep the old
        // merged values.
        config =  new ObservableJsonConfiguration(mergedConfig);
        config.addListener(new ObservableJsonConfiguration.ChangeListener(this));
    }

    /**
     * Checks each diff key and removes them from 'solute' if they are not present in any other scope.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void garbageCollect(ConfigScope scope, JSONObject oldJson, JSONObject newJson) throws JSONException {
        JSONObject sdkConfig;
        // Nothing to remove when there is no SDK scope.
        if ((sdkConfig = scopeConfigs[ConfigScope.SDK_CONFIG.getId()]) == null)
            return;
        // Same removal rule as in updateScope, but comparing the given old and new JSON instead of
        // the stored slot.
        ArrayList changedPaths = ConfigJson.diffKeyPaths(oldJson, newJson);
        boolean updated = false;
        if (changedPaths.size() > 0) {
            sdkConfig = (JSONObject)ConfigJson.deepCopy(sdkConfig);

            for (Iterator it = changedPaths.iterator(); it.hasNext();) {
                String path[] = (String[])it.next();
                Object value = null;
                if ((value = ConfigJson.getByPath(sdkConfig, path)) != null && (value instanceof JSONObject)) {
                    boolean garbage = true;
                    for (ConfigScope testScope : ConfigScope.values()) {
                        
                        if (testScope.equals(ConfigScope.SDK_CONFIG) || testScope.equals(scope))
                            continue;
                        JSONObject testScopeJson = scopeConfigs[testScope.getId()];
                        if (testScopeJson == null)
                            continue;
                        value = null;
                        if ((value = ConfigJson.getByPath(testScopeJson, path)) != null && (value instanceof JSONObject))
                            garbage = false;
                    }

                    if (garbage) {
                        ConfigJson.removePath(sdkConfig, path);
                        String pathS = "";
                        String parts[] = path;
                        int partCount = parts.length;
                        for (int i = 0; i < partCount; i++) {
                            String p = parts[i];
                            pathS = (new StringBuilder(String.valueOf(pathS))).append(".").append(p).toString();
                        }

                        logger.logValue("gc", pathS);
                        updated = true;
                    }
                }
            }

        }
        // The SDK scope is stored only if some path was removed.
        if (updated)
            storeScope(ConfigScope.SDK_CONFIG, sdkConfig);
    }
   

    /* Message handling */
    public final void onMessage(String messageName, JSONObject data) {
        TaskQueue.getInstance().checkThread();
        logger.debug((new StringBuilder("gotMessage(")).append(messageName).append("): updating").toString());
        // A message named after a scope carries the scope JSON itself; it is written as that
        // scope's asset, and the asset listener then applies it through updateScope.
        if (ConfigScope.current(messageName) != null) {
            ConfigTypeUpdateCommand updateCommand = new ConfigTypeUpdateCommand(messageName, data);
            assetStore.forceRewrite(updateCommand.getConfigScope().toString(), data.toString().getBytes());
            return;
        }
        // An update_* command asks the asset store to download the matching scope again.
        if (messageName.equals("update_default_config") || messageName.equals("update_app_config") || messageName.equals("update_user_config")) {
            UpdateConfigCommand updateCommand = new UpdateConfigCommand(messageName, data);
            assetStore.forceDownload((updateCommand.getType().equals("update_default_config") ? ConfigScope.DEFAULT_CONFIG
                    : updateCommand.getType().equals("update_app_config") ? ConfigScope.APP_CONFIG
                    : updateCommand.getType().equals("update_user_config") ? ConfigScope.USER_CONFIG : null).toString());
        }
    }

    public final boolean hasAppConfig() {
        // False both for a null slot and for an empty app config.
        return scopeConfigs[ConfigScope.APP_CONFIG.getId()] != null && scopeConfigs[ConfigScope.APP_CONFIG.getId()].length() > 0;
    }
    

    /**
     * Partial changes waiting to be applied, merged together; read and written only under the
     * manager's monitor.
     */
    JSONObject pendingPartial = null;
    Runnable partialUpdateTask = new Runnable() {
        public void run() {
            scheduler().checkThread();
            // If loading has not happened yet, it runs now so partials are applied to loaded
            // state; it is removed from the queue first so it does not run twice.
            if (pendingLoad != null) {
                scheduler().remove(pendingLoad);
                pendingLoad.run();
                pendingLoad = null;
                scheduler().remove(partialUpdateTask);
                // Requeued at the front so the partial is applied right after the load.
                scheduler().postAtFront(partialUpdateTask);
                return;
            }
            logger.verbose("partial update");
            JSONObject currentPartial = null;
            JSONObject theChange = null;
            // Takes and clears the pending partial under the lock, so partials queued meanwhile
            // build a new object.
            synchronized (ConfigManager.this) {
                currentPartial = pendingPartial;
                pendingPartial = null;
            }
            if (currentPartial != null) {
                logger.logValue("syncPartialChanges", currentPartial);
                try {
                    // Restores a missing SDK slot so the partial has a scope to merge into.
                    if (scopeConfigs[ConfigScope.SDK_CONFIG.getId()] == null)
                        scopeConfigs[ConfigScope.SDK_CONFIG.getId()] = new JSONObject();
                    // Merges the partial into the SDK slot and mergedConfig, returning what
                    // changed.
                    theChange = ConfigJson.mergeAt(mergedConfig, scopeConfigs, ConfigScope.SDK_CONFIG.getId(), currentPartial, logger);
                    // The SDK scope is persisted through the throttled flush like any other write.
                    saver.scheduleFlush(ConfigScope.SDK_CONFIG);
                } catch (JSONException je) {
                    logger.logThrowable(je);
                    return;
                }
                logger.logValue("theChange", theChange);
            } else {
                logger.verbose("nothing to do");
            }
            // Listeners hear of a partial update only when mergeAt reports a change.
            if (theChange != null) {
                rebuildConfig();
                for (Iterator it = listeners.iterator(); it.hasNext();) {
                    ConfigListener listener = (ConfigListener)it.next();
                    listener.onChanged(config, theChange, currentPartial);
                }
            }
        }
    };    

    /**
     * Can be called many times; partials merge into one pending object and only one update task
     * stays queued.
     */
    public final void queuePartial(JSONObject newPartial) {
        // Under the lock that the change listener and the update task take for pendingPartial.
        synchronized (this) {
            JSONObject arr[] = {
                newPartial, pendingPartial
            };
            try {
                // If the merge throws, pendingPartial keeps its earlier value but the update task
                // is still posted.
                pendingPartial = (JSONObject)ConfigJson.mergeValues(arr);
            } catch (JSONException e) {
                logger.logThrowable(e);
            }
        }
        TaskQueue.getInstance().remove(partialUpdateTask);
        // Removing first keeps a single queued copy, placed ahead of other queued work.
        TaskQueue.getInstance().postAtFront(partialUpdateTask);
    }

    /* Listeners */

    public static interface ConfigListener {

        /**
         * change and partial are null after a full regeneration, and hold the applied difference
         * and the queued partial after a partial update.
         */
        public abstract void onChanged(ObservableJsonConfiguration config, JSONObject change, JSONObject partial);
    }

    private AssetManager assetStore;
    private ArrayList listeners;

    {
        // Runs before the constructor body, so regenerateMerged in the constructor can loop over
        // an empty list.
        listeners = new ArrayList();
    }

    /**
     * A listener added later gets no call for changes made before it was added.
     */
    public final void addListener(ConfigListener listener) {
        TaskQueue.getInstance().checkThread();

        listeners.add(listener);
    }

    /* Accessors */

    /**
     * Returns configuration object - autoreloaded if external updates occurred
     */
    public final ObservableJsonConfiguration getConfig() {
        // Returns the current wrapper, which is replaced on every full or partial update.
        TaskQueue.getInstance().checkThread();
        
        return config;
    }
    
    public final void forceFlush() {
        ConfigManager.ConfigSaver saver = this.saver;
        // Same as flushNow: the SDK scope and any dirty scopes are saved at once on the queue
        // thread.
        TaskQueue.getInstance().post(new ForceFlushTask(saver));
    }

    /** 
     * Possible scopes. 
     * 
     * Note that modifying this list *WILL* modify configuration semantics
     */
    public static enum ConfigScope {
        /**
         * Ids, not declaration order, set the array positions; scopeConfigs has DEFAULT_CONFIG's
         * id + 1 = 5 slots.
         */
        DEFAULT_CONFIG("default_config", 4),
        APP_CONFIG("app_config", 3),
        OFFERS_API_CONFIG("offers_api_config", 2),
        SDK_CONFIG("sdk_config", 1),
        USER_CONFIG("user_config", 0);
        
        private String scopeName;
        private int scopeId;

        ConfigScope(String scopeName_, int scopeId_) {  
            this.scopeName = scopeName_;
            this.scopeId = scopeId_;
        }
        
        /**
         * Returns scope ID (for array indexing).
         */
        public final int getId() {
            return this.scopeId;
        }

        /**
         * Returns the scope with the given name, or null
         */
        public static ConfigScope current(String name) {
            // Linear lookup by scope name; command names such as "update_app_config" give null.
            ConfigScope values[] = values();
            for (int i = 0; i < values.length; i++) {
                ConfigScope scope = values[i];
                if (scope.toString().equals(name))
                    return scope;
            }

            return null;
        }

        public final String toString() {
            // The scope name doubles as the asset name and the message name.
            return this.scopeName;
        }

        /** Returns scope corresponding ttl key **/
        public final String getTtlKey() {
            // For example APP_CONFIG gives "ttl_app_config".
            return (new StringBuilder("ttl_")).append(toString()).toString();
        }
    }

    /* Persistency driver wrapper */

    public static interface ConfigStore {
        /**
         * @param scope 
         * @return JSONObject for given scope, or null
         * @throws IOException
         * @throws JSONException
         */
        public abstract JSONObject loadScope(ConfigScope scope) throws IOException, JSONException;
        /**
         * @param newJson is JSON to preserve.
         * @param scope 
         * @throws IOException
         */
        public abstract void saveScope(ConfigScope scope, JSONObject newJson) throws IOException;
        /**
         * Checks if ConfigStore has any configuration data
         * @return true if there is some data in store
         */
        public abstract boolean isReady();
    }
}
