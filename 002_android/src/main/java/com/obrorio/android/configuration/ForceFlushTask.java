package com.obrorio.android.configuration;

/**
 * Forced save task. Saves the SDK scope and every other dirty scope immediately, bypassing timing limit
 */
final class ForceFlushTask implements Runnable {
    private ConfigManager.ConfigSaver saver;
    ForceFlushTask(ConfigManager.ConfigSaver saver_) {
        this.saver = saver_;
    }
    
    public final void run() {
        ConfigManager.ConfigSaver saver = this.saver;
        saver.handler().checkThread();
        saver.logger.debug("forceFlush");
        saver.dirtyScopes.add(ConfigManager.ConfigScope.SDK_CONFIG);
        saver.flushTask.run();
    }
}
