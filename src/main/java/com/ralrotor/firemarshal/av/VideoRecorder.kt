/*
 * Writes encoded video samples into an MPEG-4 file through a MediaMuxer with one track. The muxer
 * is created when the object is built. prepare must run once with the track format before any
 * saveBuffer call. stop releases the muxer and nulls it, so any later call does nothing.
 */
package com.ralrotor.firemarshal.av

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer

import java.io.File
import java.nio.ByteBuffer

import timber.log.Timber

class VideoRecorder(val file: File) {

  var sampleCount: Int = 0
    private set

  private var muxer: MediaMuxer? = null
  private var muxerVideoTrackIdx = -1

  init {
    muxer = MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
  }

  fun prepare(format: MediaFormat) {
    muxer?.let {
      muxerVideoTrackIdx = it.addTrack(format)
      it.start()
    }
  }

  fun saveBuffer(buffer: ByteBuffer, timestampUs: Long, isKeyFrame: Boolean) {
    muxer?.let {
      val info = MediaCodec.BufferInfo()
      info.offset = 0
      // The sample is taken from offset 0 up to the buffer's limit, so the buffer must hold
      // exactly one sample starting at index 0.
      info.size = buffer.limit()
      info.presentationTimeUs = timestampUs
      if (isKeyFrame) {
        info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME
      }
      it.writeSampleData(muxerVideoTrackIdx, buffer, info)
      sampleCount++
    }
  }

  fun stop() {
    muxer?.let {
      try {
        it.stop()
      } catch (e: IllegalStateException) {
        Timber.w("Failed to stop muxer with reason: %s", e.message)
      }

      // Release runs even when stop threw, so the muxer's resources are freed in both cases.
      it.release()
    }
    muxer = null
  }
}
