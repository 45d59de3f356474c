/*
 * Read-only pair of a FrameInfo and a VideoStream. Width and height are read directly from the
 * FrameInfo fields.
 */
package com.ralrotor.firemarshal.av;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

/** Struct for querying video stream properties. */
@Deprecated
public class VideoStreamParams {

  @NonNull public final FrameInfo frameInfo;
  @NonNull public final VideoStream videoStream;

  @Deprecated public VideoStreamParams(@NonNull FrameInfo frameInfo,
      @NonNull VideoStream videoStream) {
    this.frameInfo = frameInfo;
    this.videoStream = videoStream;
  }

  /**
   * Returns the FrameInfo field as is, with no validation or fallback value.
   */
  public int getFrameWidth() {
    return frameInfo.width;
  }

  public int getFrameHeight() {
    return frameInfo.height;
  }
}
