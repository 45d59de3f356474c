/*
 * Decodes H.264 Annex B buffers onto a Surface through a MediaCodec held in a DecoderCore, and can
 * also record them through a VideoRecorder. prepare() must run first: it posts codec creation to a
 * shared callback thread and blocks until that finishes. submitInputBuffer() then drops data until
 * a buffer holding both SPS and PPS arrives. It queues those units, with the SPS rewritten, as
 * codec config, then moves past them and queues the rest as frame data. decoderLock guards the
 * core, recorder and format across the caller and callback threads, and stop() releases the core
 * and the recorder.
 */
package com.ralrotor.firemarshal.av;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.google.android.exoplayer.util.NalUnitUtil;
import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * A class for decoding H264 video and writing
 * the output to the provided {@link Surface}.
 */
public class SurfaceDecoder implements StreamSink {

  /**
   * NAL unit type codes from the H.264 standard, compared against the result of
   * NalUnitUtil.getNalUnitType.
   */
  private static final int NAL_UNIT_TYPE_SPS = 7;
  private static final int NAL_UNIT_TYPE_PPS = 8;

  /**
   * Scratch flags for NalUnitUtil.findNalUnit, owned by this instance.
   */
  private final boolean[] nalUnitFlags = new boolean[3];

  // Thread for the decoder callback handler, shared by all decoders.
  private static HandlerThread decoderCallbackThread =
      new HandlerThread("decoder-callback");
  /**
   * Created lazily on the first prepare() from the shared thread's looper; because it is static,
   * every decoder instance posts to the same thread.
   */
  private static Handler decoderCallbackHandler;

  /**
   * Volatile because stop() sets it outside decoderLock while submitInputBuffer and the prepare
   * runnable read or clear it under the lock.
   */
  private volatile boolean mIsStopRequested;
  private ByteBuffer csdBuffer;
  private ByteBuffer blankBuffer;
  private final Object decoderLock = new Object();

  private Surface outputSurface;

  public SurfaceDecoder(@NonNull Surface outputSurface) {
    this.outputSurface = outputSurface;
    blankBuffer = ByteBuffer.allocate(10);
    ((Buffer) blankBuffer).position(0);
  }

  /**
   * Only takes effect before prepare() has created a decoder core, since the recorder is built
   * inside prepare(); afterwards the call is silently ignored.
   */
  public void saveOutputToFile(@NonNull File outputFile) {
    synchronized (decoderLock) {
      if (decoderCore == null) {
        recordingFile = outputFile;
        Timber.d("Save output to file %s", outputFile.getAbsolutePath());
      }
    }
  }

  public FrameInfo getLastDecodedFrameInfo() {
    synchronized (decoderLock) {
      return decoderCore != null ? decoderCore.getLastDecodedFrameInfo() : null;
    }
  }

  /**
   * The stop flag is raised before the core is torn down, so any submitInputBuffer call that gets
   * the lock afterwards drops its buffer instead of queueing it.
   */
  public void stop() {
    mIsStopRequested = true;
    Analytics.getSharedInstance().endTimeline();

    stopDecoderCore();

    if (videoRecorder != null) {
      try {
        videoRecorder.stop();
        Timber.d("Stop VideoRecorder");
        // Short recordings are discarded; for example, 29 saved samples deletes the file, while 30
        // keeps it.
        if (videoRecorder.getSampleCount() < 30) {
          boolean success = recordingFile.delete();
          Timber.d("Less than 30 video frames recorded. Discarded file with success %b", success);
        }
      } catch (IllegalStateException e) {
        Timber.e(e, "Failed to stop VideoRecorder");
      }
      // After a recording stops, both fields are cleared, so a later prepare() records only if
      // saveOutputToFile is called again.
      videoRecorder = null;
      recordingFile = null;
    }
  }

  /**
   * Prepares the decoder with the video parameters. Blocks until the decoder
   * is started on the callback thread and throws any errors that were caught while
   * starting the decoder.
   */
  public void prepare(int videoWidth, int videoHeight)
      throws IOException, IllegalStateException {
    // Shared with the posted runnable. complete is also the monitor the caller waits on, and
    // exception carries a startup failure back to this thread.
    final AtomicReference<Exception> exception =
        new AtomicReference<>();
    final AtomicBoolean complete = new AtomicBoolean(false);

    // getLooper() blocks until the thread has started its looper, so the handler can be built
    // right after start().
    if (!decoderCallbackThread.isAlive()) {
      decoderCallbackThread.start();
    }
    if (decoderCallbackHandler == null) {
      decoderCallbackHandler = new Handler(decoderCallbackThread.getLooper());
    }

    decoderCallbackHandler.post(() -> {
      synchronized (decoderLock) {
        // Configured only means a core exists. If one is already running, the width and height
        // given here are ignored and only the stream state below is reset.
        if (!isDecoderConfiguredForSource()) {
          format = MediaFormat.createVideoFormat(
              MediaFormat.MIMETYPE_VIDEO_AVC,
              videoWidth, videoHeight);
          String mime = format.getString("mime");

          if (decoderCore != null) {
            stopDecoderCore();
          }
          MediaCodec decoder = null;
          try {
            decoder = MediaCodec.createDecoderByType(mime);
            Analytics.getSharedInstance()
                .addTimelineEvent(Analytics.EventType.InitDecoder);

            decoderCore = new DecoderLollipopCore(
                decoder,
                format,
                outputSurface);
            decoderCore.start();

            Analytics.getSharedInstance()
                .addTimelineEvent(Analytics.EventType.StartDecoder);
          } catch (IllegalStateException | IOException e) {
            // On failure the partly created codec is released and the waiter is woken early. The
            // stream flags below are left untouched.
            if (decoder != null) {
              decoder.release();
            }
            decoderCore = null;
            exception.set(e);
            synchronized (complete) {
              complete.set(true);
              complete.notify();
            }
            return;
          }

          // If we're saving to file, create a video recorder and prepare for recording.
          if (recordingFile != null) {
            // Reset so the first SPS/PPS buffer after this prepare sets up the new recorder.
            preparedRecorder = false;
            try {
              videoRecorder = new VideoRecorder(recordingFile);
            } catch (Exception e) {
              // A recorder failure is only logged; decoding goes ahead without recording.
              Timber.e("Failed to create VideoRecorder to save stream output");
            }
          }
        }

        // Decoder codec config was either set successfully or a previous one was running.
        // Prepare to process data stream
        gotSpsPps = false;
        // Every prepare, including one that reuses a running core, forces the decoder to wait for
        // a fresh SPS/PPS and re-enables input after a stop request.
        mIsStopRequested = false;
        // Signal that the decoder has been prepared.
        synchronized (complete) {
          complete.set(true);
          complete.notify();
        }
      }
    });

    // The loop handles spurious wakeups, and interrupts are logged but do not end the wait.
    // prepare() must not be called on the decoder callback thread, because the posted runnable
    // could then never run.
    synchronized (complete) {
      while (!complete.get()) {
        try {
          complete.wait();
        } catch (InterruptedException e) {
          Timber.w("Interrupted waiting for decoder prepare");
        }
      }
    }
    Exception e = exception.get();
    if (e != null) {
      if (e instanceof IOException) {
        throw (IOException) e;
      } else if (e instanceof IllegalStateException) {
        throw (IllegalStateException) e;
      } else {
        throw new IllegalStateException("An unknown error occurred");
      }
    }
  }

  private boolean isDecoderConfiguredForSource() {
    return decoderCore != null;
  }

  /**
   * Also resets the first-input timestamp so the next queued frame records a new start time. The
   * lock is reentrant, so calling this from inside the prepare runnable is allowed.
   */
  private void stopDecoderCore() {
    synchronized (decoderLock) {
      if (decoderCore != null) {
        decoderCore.stop();
        Timber.d("Stopped decoder");
        decoderCore = null;
        firstInputTimeNsec = -1;
      }
    }
  }

  /**
   * Base wrapper around one MediaCodec. Subclasses supply input queueing and last-frame tracking,
   * and mediaCodecLock serialises start and stop. isStopped stays true until start() is called.
   */
  public static abstract class DecoderCore {
    protected MediaCodec mediaCodec;
    protected MediaFormat mediaFormat;
    protected Surface outputSurface;
    protected final Object mediaCodecLock = new Object();
    DecoderCore(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat,
        @NonNull Surface outputSurface) {
      this.mediaCodec = mediaCodec;
      this.mediaFormat = mediaFormat;
      this.outputSurface = outputSurface;
    }

    protected boolean isStopped = true;
    protected long firstInputTimeNsec = -1;

    /**
     * flags are MediaCodec buffer flags, for example BUFFER_FLAG_CODEC_CONFIG for the SPS/PPS
     * buffer. The result reports whether the data was queued.
     */
    abstract boolean queueInputBuffer(@NonNull ByteBuffer data, FrameInfo info, int flags);

    public abstract FrameInfo getLastDecodedFrameInfo();

    public void stop() {
      synchronized (mediaCodecLock) {
        isStopped = true;
        try {
          mediaCodec.stop();
        } catch (IllegalStateException ise) {
          Timber.w("IllegalStateException while closing MediaCodec."
              + "  MediaCodec has already been released. " + ise.getMessage());
        } finally {
          // Release runs in finally, so the codec is freed even if stop() throws; after that this
          // core cannot be started again.
          mediaCodec.release();
        }
      }
    }

    public void start() {
      synchronized (mediaCodecLock) {
        isStopped = false;
        mediaCodec.start();
      }
    }

  }


  /**
   * If set, saves the decoder output to a video file.
   */
  private File recordingFile;
  /**
   * last_iframe value from the most recent SPS/PPS buffer. A later frame reporting a higher number
   * means a keyframe went past without being decoded.
   */
  private int lastKeyFrameNum;
  private VideoRecorder videoRecorder;
  /**
   * Built in prepare(); csd-0 and csd-1 are filled in just before the recorder is prepared with
   * it.
   */
  MediaFormat format;
  private DecoderCore decoderCore;

  private long firstInputTimeNsec = -1;
  // Flag to indicate if a current decoder is has the input configuration
  // buffer configured.
  private boolean gotSpsPps = false;

  /**
   * SPS and PPS units copied from the point findNalUnit reports, so each includes its start-code
   * prefix. endOfCsdOffset is the index just past the later of the two.
   */
  private class H264Metadata {
    @NonNull public final byte[] sps;
    @NonNull public final byte[] pps;
    public final int endOfCsdOffset;

    public H264Metadata(byte[] sps, byte[] pps, int endOfCsdOffset) {
      this.sps = sps;
      this.pps = pps;
      this.endOfCsdOffset = endOfCsdOffset;
    }

    /**
     * SPS comes before PPS, and the position is rewound to 0 so the codec reads the whole buffer.
     */
    public ByteBuffer toByteBuffer() {
      Timber.d("Preparing H264MetaData byte buffer\nSPS %s\nPPS %s",
          DataUtil.bytesToHex(sps, true), DataUtil.bytesToHex(pps, true));
      ByteBuffer csdBuffer = ByteBuffer.allocate(sps.length + pps.length);
      csdBuffer.put(sps);
      csdBuffer.put(pps);
      ((Buffer) csdBuffer).position(0);
      return csdBuffer;
    }
  }

  private boolean preparedRecorder = false;

  /**
   * True before any prepare, after a failed prepare, and after stop().
   */
  public boolean isStopped() {
    return decoderCore == null || decoderCore.isStopped;
  }

  /**
   * Sets the position to the end of the SPS/PPS units so only the remaining NAL units are queued
   * as frame data. For example, with SPS at 0, PPS at 20 and a slice at 28, the position becomes
   * 28. A buffer with neither unit is positioned at 0, and the scan stops once both are found.
   */
  private void skipSpsAndPps(ByteBuffer buffer) {
    int endOfCsd = 0;
    byte[] data = buffer.array();
    int len = buffer.limit();
    boolean sps = false;
    boolean pps = false;
    int offset = 0;
    int n = 0;
    do {
      offset = NalUnitUtil.findNalUnit(data, offset, len, nalUnitFlags);
      // findNalUnit returns the search limit when no further start code exists.
      if (offset == len) {
        break;
      }
      int type = NalUnitUtil.getNalUnitType(data, offset);
      if (type == NAL_UNIT_TYPE_PPS) {
        Timber.d("Got pps at nal %d offset %d/%d", n, offset, len);
        int end = NalUnitUtil.findNalUnit(data, offset + 1, len, nalUnitFlags);
        endOfCsd = Math.max(endOfCsd, end);
        pps = true;
      } else if (type == NAL_UNIT_TYPE_SPS) {
        Timber.d("Got sps at nal %d offset %d/%d", n, offset, len);
        int end = NalUnitUtil.findNalUnit(data, offset + 1, len, nalUnitFlags);
        endOfCsd = Math.max(endOfCsd, end);
        sps = true;
      }
      n++;
    } while ((!sps || !pps) && ++offset < len);
    ((Buffer) buffer).position(endOfCsd);
  }

  /**
   * Scans [startOffset, endOffset) and returns null unless both an SPS and a PPS are present. If a
   * unit appears more than once, the last copy wins.
   */
  private H264Metadata processSpsAndPps(byte[] input, int startOffset, int endOffset) {
    boolean pps = false;
    boolean sps = false;
    byte[] spsBuffer = null;
    byte[] ppsBuffer = null;
    int endOfCsd = 0;
    for (int offset = startOffset; offset != endOffset;) {
      offset = NalUnitUtil.findNalUnit(input, offset, endOffset, nalUnitFlags);
      if (offset == endOffset) {
        break;
      }
      int type = NalUnitUtil.getNalUnitType(input, offset);
      if (type == NAL_UNIT_TYPE_PPS) {
        Timber.d("Got pps at offset %d/%d", offset, endOffset);
        int end = NalUnitUtil.findNalUnit(input, offset + 1, endOffset, nalUnitFlags);
        ppsBuffer = new byte[end - offset];
        System.arraycopy(input, offset, ppsBuffer, 0, ppsBuffer.length);
        endOfCsd = Math.max(endOfCsd, end);
        pps = true;
      } else if (type == NAL_UNIT_TYPE_SPS) {
        int end = NalUnitUtil.findNalUnit(input, offset + 1, endOffset, nalUnitFlags);
        Timber.d("Got sps at offset %d/%d", offset, endOffset);
        spsBuffer = new byte[end - offset];
        System.arraycopy(input, offset, spsBuffer, 0, spsBuffer.length);
        H264Processor.Sps parsedSps = H264Processor.parseSps(spsBuffer, 3);
        // With VUI present, the SPS is re-encoded with these fields overwritten. Both the decoder
        // and the recorder receive the rewritten bytes, while endOfCsd still refers to positions
        // in the original input.
        if (parsedSps.vui != null) {
          // Overwrite VUI fields and re-encode the SPS
          parsedSps.vui.bitstream_restriction_flag = true;
          H264Processor.Hrd hrd = parsedSps.vui.nal_hrd;
          if (hrd != null) {
            hrd.cpb_removal_delay_length_minus1 = 26;
            hrd.dpb_output_delay_length_minus1 = 25;
          }
          spsBuffer = H264Processor.writeSps(parsedSps, true);
        }
        endOfCsd = Math.max(endOfCsd, end);
        sps = true;
      }
      if (++offset >= endOffset) break;
    }

    if (sps && pps) {
      return new H264Metadata(spsBuffer, ppsBuffer, endOfCsd);
    }
    return null;
  }

  @Override
  public boolean submitInputBuffer(@NonNull ByteBuffer compressedData, FrameInfo frameInfo) {
    // Runs on every buffer before taking the lock, so buffers that are later dropped are still
    // scanned.
    H264Metadata meta = processSpsAndPps(compressedData.array(), compressedData.position(), compressedData.limit());
    boolean result = false;

    // Data flows only once an SPS/PPS buffer has been seen since the last prepare or missed
    // keyframe, or when the current buffer carries them.
    if (gotSpsPps || meta != null) {
      synchronized(decoderLock) {
        if (decoderCore != null && !mIsStopRequested) {
          result = true;
          if (meta != null) {
            Timber.d("Got SPS and PPS!");
            lastKeyFrameNum = frameInfo.getLast_iframe();
            gotSpsPps = true;
            csdBuffer = meta.toByteBuffer();
            // Combined with &= so the result is false if either the config queue or the data queue
            // fails.
            result &= decoderCore.queueInputBuffer(
                csdBuffer,
                frameInfo,
                MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

            // The recorder is prepared once per prepare(), using the first SPS/PPS; later config
            // buffers do not prepare it again.
            if (videoRecorder != null && !preparedRecorder) {
              format.setByteBuffer("csd-0", ByteBuffer.wrap(meta.sps));
              format.setByteBuffer("csd-1", ByteBuffer.wrap(meta.pps));
              videoRecorder.prepare(format);
              preparedRecorder = true;
              Timber.d("Starting VideoRecorder");
            }
          } else {
            // For example, if the last config came with last_iframe 40 and this frame reports 41,
            // keyframe 41 was missed. The buffer is dropped and input stays blocked until the next
            // SPS/PPS buffer.
            if (frameInfo.getLast_iframe() > lastKeyFrameNum) {
              Timber.w("Missed keyframe detected. Waiting for next keyframe");
              gotSpsPps = false;
              return false;
            }
          }
          // Must run after processSpsAndPps, which reads from the original position, and before
          // queueing, so the config units are not sent twice.
          skipSpsAndPps(compressedData);
          boolean isFirstInput = firstInputTimeNsec == -1;
          result &= decoderCore.queueInputBuffer(compressedData, frameInfo, 0);
          if (videoRecorder != null) {
            // The third argument marks buffers that carried SPS/PPS.
            videoRecorder.saveBuffer(compressedData, frameInfo.getTimestamp(), meta != null);
          }
          if (isFirstInput) {
            // Set only on the first data buffer after a core reset, because stopDecoderCore sets
            // the field back to -1.
            firstInputTimeNsec = System.nanoTime();
          }
        } else {
          // Ignore data received before the decoder is in the correct state.
          String drop = "";
          if (decoderCore == null) {
            drop += "<decoderCore is null>";
          }
          if (mIsStopRequested) {
            drop += "<Stop is requested>";
          }
          Timber.w("Not ready for data, reasons: %s. Ignoring buffer", drop);
        }
      }
    } else {
      Timber.w("Ignoring buffer. Have not received SPS and PPS");
    }

    // False whenever the buffer was dropped for any of the reasons above.
    return result;
  }


}
