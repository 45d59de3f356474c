/*
 * Receiver of compressed video buffers together with their frame metadata; returns whether the
 * buffer was accepted.
 */
package com.ralrotor.firemarshal.av;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.nio.ByteBuffer;

public interface StreamSink {
  boolean submitInputBuffer(@NonNull ByteBuffer compressedData, FrameInfo frameInfo);
}
