/*
 * Moves reward JSON from the native bridge onto the shared task queue by posting a RewardParseTask
 * for each message, so parsing and issuing run there.
 */
package com.obrorio.android.reward;

import com.obrorio.android.core.NativeBridge;

import org.json.JSONObject;

/**
 * Handles 'reward' message.
 */
final class RewardJsonHandler implements NativeBridge.JsonHandler {

    final RewardFlowManager flowManager;

    RewardJsonHandler(RewardFlowManager manager) {
        this.flowManager = manager;
    }

    @Override
    public final void onJson(JSONObject json) {
        RewardFlowManager.getScheduler().post(new RewardParseTask(this, json));
    }

}
