/*
 * When started on the task queue's thread, hands the config's video settings and vic to the video
 * controller to open the video.
 */
package com.obrorio.android.flow;

import com.obrorio.android.core.TaskQueue;
import com.obrorio.android.video.VideoController;

public final class VideoFlow extends BaseFlow {
  final private VideoController videoManager;
  final private VideoConfig config;


  public VideoFlow(VideoController videoManager, VideoConfig config) {
    this.videoManager = videoManager;
    this.config = config;
  }

  @Override
  protected final void start() {
    TaskQueue.getInstance().checkThread();
    this.videoManager.openVideo(config.getVideoConfig(), config.getVic(), true);
  }
}
