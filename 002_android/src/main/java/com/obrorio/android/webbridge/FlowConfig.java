/*
 * Holds the merged config as an immutable JSON string; getFlowConfig returns a new holder over the
 * same text rather than this instance.
 */
package com.obrorio.android.webbridge;

/**
 * The merged config (app scope over the default) that the brain script reads, as JSON text.
 */
public final class FlowConfig {
    private final String mergedConfig;

    public FlowConfig(String mergedConfig) {
        this.mergedConfig = mergedConfig;
    }

    public final String getMergedConfig() {
        return mergedConfig;
    }

    /**
     * A copy, so the holder keeps its own snapshot.
     */
    public final FlowConfig getFlowConfig() {
        return new FlowConfig(mergedConfig);
    }
}
