/*
 * Serves the VideoSink Thrift interface over a UDP transport on the hub Wi-Fi network and forwards
 * each received frame to an optional downstream videoSink. While no downstream sink is attached,
 * frames carrying both an SPS and a PPS are cached. Assigning a sink first replays the cached
 * frame to it. A one-shot callback is told about the next frame that arrives. Stats for the latest
 * frame are kept so that packet-loss events can log which frame was last seen.
 */
package com.ralrotor.firemarshal.av

import android.content.Context

import com.google.android.exoplayer.util.NalUnitUtil
import com.ralrotor.firemarshal.HubWifiManager
import com.ralrotor.firemarshal.TSimpleStoppableServer
import com.ralrotor.firemarshal.UdpServerTransport
import com.ralrotor.firemarshal.UdpTransport
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo
import com.ralrotor.firemarshal.thrift.generated.video.VideoSink

import java.nio.ByteBuffer

import org.apache.thrift.TException
import org.apache.thrift.server.TServer
import org.apache.thrift.transport.TTransportException

import timber.log.Timber

class VideoSinkServer(val context: Context) : VideoSink.Iface {
  private var lastFrameStats: FrameStats? = null

  private var lastKeyFrame: CachedFrame? = null

  private val PORT = ThriftStreamSource.PORT

  var videoSink: VideoSink.Iface? = null
    set(sink) {
      // The cached keyframe is handed over before the field is set, so the new sink receives it
      // ahead of any frame forwarded through handleFrame.
      if (lastKeyFrame != null) {
        Timber.d("Sending cached keyframe to VideoSink")
        sink?.handleFrame(lastKeyFrame!!.data, lastKeyFrame!!.config)
      }
      field = sink
    }

  private var server: TServer? = null
  var callback: Callback? = null

  var isServing: Boolean = false

  @Throws(TTransportException::class)
  fun start() {
    val wifiManager = HubWifiManager.getSharedInstance(context)
    val serverTransport = UdpServerTransport(context, wifiManager.wifiNetwork, PORT)
    serverTransport.setCallback(object : UdpTransport.Callback {
      // Only logs the loss totals together with the stats of the last frame received.
      override fun onRequestLoss(totalRequestsLost: Int, totalPacketsLost: Int) {
        Timber.w("New Loss Event. %d request losses, %d packet. Last frame %s", totalRequestsLost, totalPacketsLost, lastFrameStats)
      }
    })
    serverTransport.listen()

    val args = TServer.Args(serverTransport)
        .processor(VideoSink.Processor<VideoSink.Iface>(this))
    server = TSimpleStoppableServer(args)

    server!!.serve()
    // isServing becomes true only after serve() has returned.
    isServing = true
    Timber.d("Started")
  }

  fun stop() {
    server?.let {
      it.stop()
      isServing = false
      server = null
      Timber.d("Stopped")
    }
  }

  @Throws(TException::class)
  override fun handleFrame(frame: ByteBuffer?, config: FrameInfo?) {
    if (frame != null && config != null) {
      // Stats are updated only when both arguments are non-null, so a null frame or config leaves
      // the previous stats in place.
      lastFrameStats = FrameStats(frame.limit(), config.timestamp, config.playback_ts, config.number)
    }
    callback?.frameReceived()
    // Clearing the callback right after it fires means it fires once per assignment.
    callback = null
    if (videoSink == null && isKeyFrame(frame)) {
      Timber.d("No VideoSink available, caching keyframe")
      // isKeyFrame returns false for null, so frame is non-null here.
      lastKeyFrame = CachedFrame(frame!!, config)
    }
    videoSink?.handleFrame(frame, config)
  }


  // A frame counts as a keyframe once both an SPS and a PPS NAL unit are found in it.
  private fun isKeyFrame(frameBuffer: ByteBuffer?) : Boolean {
      frameBuffer ?: return false
      // The backing array is scanned directly, from index 0 up to the limit.
      val frame = frameBuffer.array()
      val len = frameBuffer.limit()

      val NAL_UNIT_TYPE_SPS = 7
      val NAL_UNIT_TYPE_PPS = 8

      val nalUnitFlags = booleanArrayOf(false, false, false)
      var nextNalOffset = 0
      var gotSps = false
      var gotPps = false
      while (true) {
          // findNalUnit returns the position of the next start code, or len when there is none,
          // and getNalUnitType reads the type of that unit.
          nextNalOffset = NalUnitUtil.findNalUnit(frame, nextNalOffset, len, nalUnitFlags)
          if (nextNalOffset != len) {
              val type = NalUnitUtil.getNalUnitType(frame, nextNalOffset)
              if (type == NAL_UNIT_TYPE_PPS) {
                  Timber.d("Got pps at offset %d/%d", nextNalOffset, len)
                  gotPps = true
              } else if (type == NAL_UNIT_TYPE_SPS) {
                  Timber.d("Got sps at offset %d/%d", nextNalOffset, len)
                  gotSps = true
              }
              // Stepping past the current start code makes the next search find the following unit
              // instead of the same one.
              nextNalOffset++
              if (nextNalOffset < len && (!gotSps || !gotPps)) {
                  continue
              }
          }
          break
      }

      return gotSps && gotPps
  }

  /**
   * Used only to describe the last frame in loss log messages.
   */
  class FrameStats(val frameSize: Int, val timestamp: Long, val playbackTimestamp: Long, val frameNumber: Int) {
    override fun toString(): String {
      return "FrameStats{" +
          "frameSize=" + frameSize +
          ", timestamp=" + timestamp +
          ", playbackTimestamp=" + playbackTimestamp +
          ", frameNumber=" + frameNumber +
          '}'.toString()
    }
  }

  /**
   * Keeps a reference to the received ByteBuffer together with its frame info.
   */
  data class CachedFrame(val data: ByteBuffer, val config: FrameInfo?)

  interface Callback {
    fun frameReceived()
  }
}
