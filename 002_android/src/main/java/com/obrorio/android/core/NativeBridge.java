package com.obrorio.android.core;

import android.app.Activity;

import com.obrorio.android.video.VideoController;

import org.json.JSONObject;

/**
 * Shares data between javascript and native parts.
 **/
public interface NativeBridge {

  void registerClass(Class<?> jsonHandlerClass);

  void setActivity(Activity activity);

  void addListener(ActivityListener activityListener);

  void removeListener(ActivityListener activityListener);

  void addJsonHandler(JsonHandler jsonHandler);

  /**
   * Goes from native toward javascript. JsonHandler.onJson receives objects in the other
   * direction.
   */
  void sendJson(JSONObject json);

  /**
   * Callbacks that map the native part of the bridge
   * to setup-specific implementations.
   */

  public interface JsCallbacks {
    void openVideo(String videoUrl, String skipLabel, boolean opaqueSkip);
    void fireCompletionPixel(String url);
    void removeVideo(String videoUrl);
    void firePixel(String url);
    /**
     * Variant of firePixel that also passes an endcap callback from the video
     * controller.
     */
    void fireEndcapPixel(String url, VideoController.EndcapCallback endcapCallback);
  }

  JsCallbacks getJsCallbacks();

  /** Listener (callback) for activity changes. */
  public interface ActivityListener {
    public void onActivityDestroyed(Activity activity);
    public void onActivityOpened(Class activityClass);
  }

  /** Interface for json handlers. */
  public interface JsonHandler {
    void onJson(JSONObject json);
  }
}
