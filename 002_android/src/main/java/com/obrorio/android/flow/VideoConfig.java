/*
 * Wraps flow JSON in a ContainerConfig and reads the video url from nested sections. Each missing
 * level defaults to an empty object, so a missing section yields "" instead of an error.
 */
package com.obrorio.android.flow;

import com.obrorio.android.configuration.JsonInterface;

/**
 * Video flow configuration. The video it plays is the flow's own
 * offer_rotation.video_trailer_data download url, the same one its OfferConfig gives.
 */
public final class VideoConfig extends ContainerConfig {

  public VideoConfig(JsonInterface data) {
    super(data);
  }

  /**
   * The url of the video to play, "" when the flow names none.
   */
  public final String getVideoConfig() {
    // For example, a config without "offer_rotation" reads from "{}" at each step and returns "".
    return storage.getSection("offer_rotation", "{}")
      .getSection("video_trailer_data", "{}")
      .getString("dl_url", "");
  }

  /**
   * Creates a copy of this configuration.
   */
  @Override
  public final ContainerConfig copy() {
    return new VideoConfig(this.storage.fromJson(null));
  }
}
