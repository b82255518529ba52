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
    void showDialog(String buttonTitle, String message, boolean showCalmDown);
    void openUrl(String url);
    void evaluateScript(String script);
    void dispatchSimpleEvent(String name);
    /**
     * Variant of dispatchSimpleEvent that also passes an endcap callback from the video
     * controller.
     */
    void dispatchEvent(String name, VideoController.EndcapCallback endcapCallback);
  }

  JsCallbacks getJsCallbacks();

  /** Listener (callback) for activity changes. */
  public interface ActivityListener {
    public void onActivityDestroyed(Activity activity);
    public void onActivityOpened(Class class1);
  }

  /** Interface for json handlers. */
  public interface JsonHandler {
    void onJson(JSONObject json);
  }
}
