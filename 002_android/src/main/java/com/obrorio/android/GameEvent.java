/*
 * Builds game events with fixed names and keys through the inherited createEvent. levelStart and
 * levelEnd differ from the rest: through setLevel, they write the level into controller.config's
 * user profile before the event is built, so the level travels as profile state and not in info.
 * getLevel and setLevel hold the controller's monitor, the same lock CommerceEvent takes for the
 * payer profile. Because of this, profile access from factories that share one controller is
 * serialized.
 */
package com.obrorio.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds game events. levelStart and levelEnd also store the level in the user profile before the
 * event is created.
 */
public class GameEvent extends EventFactoryBase {
    public GameEvent(SdkController controller) {
        super(controller);
    }

    /**
     * newGame, gameOver, gameResumed and gamePaused all carry only is_first_time. Each differs
     * only by event name.
     */
    public ObrorioEvent newGame(Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("is_first_time", isFirstTime);
        return createEvent("new_game", info);
    }

    public ObrorioEvent gameOver(Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("is_first_time", isFirstTime);
        return createEvent("game_over", info);
    }

    public ObrorioEvent gameResumed(Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("is_first_time", isFirstTime);
        return createEvent("game_resumed", info);
    }

    public ObrorioEvent gamePaused(Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("is_first_time", isFirstTime);
        return createEvent("game_paused", info);
    }

    /**
     * The level is not put into info; setLevel saves it to config first. level must be non-null,
     * because unboxing it to int throws NullPointerException before any event is made.
     */
    public ObrorioEvent levelStart(Integer level, Boolean isRestarting) {
        Map<String, Object> info = new HashMap<String, Object>();
        // The level is written before createEvent runs, so the profile already holds the new level
        // when the event is built.
        setLevel(level);
        info.put("is_restarting", isRestarting);

        return createEvent("level_start", info);
    }

    /**
     * As in levelStart, the level goes to config, not into info, and it must be non-null.
     */
    public ObrorioEvent levelEnd(Integer level, Boolean success, Boolean fail, Boolean isFirstTime, Integer durationSecs, Integer score, Integer scoreRank) {
        Map<String, Object> info = new HashMap<String, Object>();
        setLevel(level);
        // For example, levelEnd(3, true, false, false, 40, 900, 1) sets the profile level to 3. It
        // then builds "level_end" with is_sucessful=true, is_failure=false, is_first_time=false,
        // duration=40, score=900, score_rank=1. The key spelling stays as written here, and
        // success and fail are stored as separate flags with no check between them.
        info.put("is_sucessful", success);
        info.put("is_failure", fail);
        info.put("is_first_time", isFirstTime);
        info.put("duration", durationSecs);
        info.put("score", score);
        info.put("score_rank", scoreRank);
        return createEvent("level_end", info);
    }

    /**
     * The tutorial id goes under the generic "id" key, the same key the menu events use.
     */
    public ObrorioEvent tutorialStart(Integer tutorialId, Boolean isFirstTime) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", tutorialId);
        info.put("is_first_time", isFirstTime);
        return createEvent("tutorial_start", info);
    }

    public ObrorioEvent tutorialEnd(Integer tutorialId) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", tutorialId);
        return createEvent("tutorial_end", info);
    }

    /**
     * amount is stored as given. Whether it is a delta or a total is not decided here.
     */
    public ObrorioEvent experienceUpdate(Integer amount) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("amount", amount);
        return createEvent("experience_update", info);
    }

    /**
     * Locks the controller, as setLevel does, so a read never overlaps a write.
     */
    public Integer getLevel() {
        // The value comes straight from the user profile. When levelStart or levelEnd has run, it
        // is the last level they wrote.
        synchronized (controller) {
            return controller.config.getUserProfile().getLevel();
        }
    }

    /**
     * Holds this factory's monitor and then the controller's while the level is written.
     */
    public synchronized void setLevel(int level) {
        synchronized (controller) {
            controller.config.getUserProfile().setLevel(level);
        }
    }
}
