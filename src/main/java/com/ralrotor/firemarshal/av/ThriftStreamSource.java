/*
 * Thrift VideoSink handler that receives each frame and forwards it to a SurfaceDecoder. When
 * expected frame info is armed, frames whose size or night mode differ are dropped first. Frames
 * the decoder accepts feed a VideoStallMonitor, and the first accepted frame after arming is
 * published through an Rx BehaviorSubject. start() and stop() only drive the stall monitor and
 * analytics, while frames arrive whenever the Thrift server calls handleFrame. decoderLock guards
 * the decoder reference and the subject against concurrent frames.
 */
package com.ralrotor.firemarshal.av;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;
import com.ralrotor.firemarshal.thrift.generated.video.VideoSink;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class ThriftStreamSource implements StreamSource, VideoSink.Iface {

  public static final int PORT = 9501;

  protected Context context;
  /**
   * Guards swaps of the decoder and of the first-frame subject against an in-progress handleFrame.
   */
  private final Object decoderLock = new Object();
  private Analytics analytics;
  @NonNull private HubFrame hubFrame;
  private SurfaceDecoder surfaceDecoder;
  /**
   * Set by every incoming frame, including frames that are later dropped.
   */
  private boolean didReceiveFrame;
  private VideoStallMonitor stallMonitor;
  private boolean foundFirstUsableFrame;
  private BehaviorSubject<FrameInfo> firstUsableFrameSubject;
  /**
   * When non-null, incoming frames must match its height, width and night mode. It is cleared on
   * the first match, so later frames are not checked.
   */
  @Nullable private FrameInfo expectedFrameInfo;

  public ThriftStreamSource(@NonNull final Context appContext,
      @NonNull final HubFrame hubFrame,
      @NonNull final SurfaceDecoder surfaceDecoder,
      @NonNull final VideoStallMonitor.OnVideoStallListener stallListener) {
    this.analytics = Analytics.getSharedInstance();
    this.expectedFrameInfo = null;
    this.foundFirstUsableFrame = false;
    this.firstUsableFrameSubject = BehaviorSubject.create();
    this.context = appContext;
    this.hubFrame = hubFrame;
    this.surfaceDecoder = surfaceDecoder;
    this.stallMonitor = new VideoStallMonitor(stallListener);
  }

  public boolean hasReceivedData() {
    return didReceiveFrame;
  }

  public void setDecoder(SurfaceDecoder decoder) {
    synchronized (decoderLock) {
      this.surfaceDecoder = decoder;
    }
  }

  public void setHubFrame(final HubFrame hubFrame) {
    this.hubFrame = hubFrame;
  }

  /**
   * Leaves the decoder running; stopping it is the decoder owner's job. The stall counts are read
   * after the monitor stops, so they are final.
   */
  public void stop() {
    Timber.d("Stopping");

    stallMonitor.stop();

    analytics.onStreamStopped(
        stallMonitor.getStallCount(),
        stallMonitor.getDeepStallCount()
    );
  }

  public void pauseStallMonitoring() {
    stallMonitor.pause();
  }

  public void resumeStallMonitoring() {
    stallMonitor.resume();
  }

  public void start() {
    stallMonitor.start();
  }

  @Override public void handleFrame(ByteBuffer frame, FrameInfo config)
      throws TException {

    didReceiveFrame = true;
    analytics.onFrameReceived();

    // For example, if 1280x720 is expected and a 640x360 frame arrives, the frame is dropped and
    // the first-frame search starts over.
    if (expectedFrameInfo != null) {
      if (expectedFrameInfo.getHeight() != config.getHeight() ||
          expectedFrameInfo.getWidth() != config.getWidth() ||
          expectedFrameInfo.nightmode != config.nightmode) {
        Timber.d("frame info did not match, dropping frame (" + expectedFrameInfo.getHeight() +
            " vs. " + config.getHeight() + ", " + expectedFrameInfo.getWidth() + " vs. " +
            config.getWidth() + ")");
        this.foundFirstUsableFrame = false;
        return;
      } else {
        Timber.d("found matching frame info (" + expectedFrameInfo.getHeight() +
            " vs. " + config.getHeight() + ", " + expectedFrameInfo.getWidth() + " vs. " +
            config.getWidth() + ")");
        expectedFrameInfo = null;
      }
    }

    synchronized (decoderLock) {
      // isStopped() is true before prepare() and after stop(), so early frames are dropped rather
      // than queued.
      if (surfaceDecoder == null || surfaceDecoder.isStopped()) {
        Timber.w("Received frame before prepare() called. Dropping frame");
        this.foundFirstUsableFrame = false;
        return;
      }

      boolean successfullySentFrame = surfaceDecoder.submitInputBuffer(frame, config);
      // Only frames the decoder accepts count toward the stall monitor, so dropped frames show up
      // as a stall.
      if (successfullySentFrame) {
        stallMonitor.onFrameReceived();
      }

      // Emitted once per subject; BehaviorSubject replays this config to subscribers that arrive
      // later.
      if (!this.foundFirstUsableFrame && successfullySentFrame) {
        //mark as found first usable frame
        Timber.d("Updating subject %s with first usable frame.", this.firstUsableFrameSubject);
        this.foundFirstUsableFrame = true;
        this.firstUsableFrameSubject.onNext(config);
      }
    }
  }

  /**
   * Completes the previous subject so its subscribers finish, then replaces it and arms the frame
   * filter. Passing null arms no filter, so the next accepted frame of any size is emitted.
   */
  public Observable<FrameInfo> observeFirstUsableFrame(final FrameInfo frameInfo) {
    synchronized (decoderLock) {
      this.firstUsableFrameSubject.onCompleted();
      //reinitialize
      this.firstUsableFrameSubject = BehaviorSubject.create();
      Timber.d("Observing first usable frame from subject %s", this.firstUsableFrameSubject);
      this.expectedFrameInfo = frameInfo;
      this.foundFirstUsableFrame = false;
      return this.firstUsableFrameSubject.asObservable();
    }
  }
}
