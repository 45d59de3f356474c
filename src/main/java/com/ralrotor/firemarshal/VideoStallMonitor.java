/*
 * Tracks video frame arrivals and classifies playback as no stall, stall or deep stall, notifying
 * a listener on the main thread whenever the state changes. Callers report each frame through
 * onFrameReceived. One timer, firing every half stall threshold, compares the time since the last
 * frame with the stall and deep stall thresholds. A second timer, firing once per group window,
 * moves to deep stall when too many stalls began in that window. Time spent in deep stall is
 * logged to the shared Analytics instance on leaving it or on stop. start, pause, resume and stop
 * control the timers, and state changes are made under stateLock.
 */
package com.ralrotor.firemarshal;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class VideoStallMonitor {
  /**
   * Defaults: a stall after 200 ms without a frame and a deep stall after 1000 ms. Recovery from
   * deep stall waits 1000 ms after the last stall tick, and 3 stall starts within one 10 s group
   * period cause a deep stall.
   */
  private static final int DEFAULT_STALL_THRESHOLD_MS = 200;
  private static final int DEFAULT_DEEP_STALL_THRESHOLD_MS = 1000;
  private static final int DEFAULT_DEEP_STALL_RECOVER_THRESHOLD_MS = 1000;
  private static final int DEFAULT_STALL_GROUP_THRESHOLD = 3;
  private static final int DEFAULT_STALL_GROUP_THRESHOLD_WINDOW_MS = 10_000;

  public interface OnVideoStallListener {
    void onStallStart(VideoStallMonitor videoStallMonitor);
    void onStallEnd(VideoStallMonitor videoStallMonitor);
    void onDeepStallStart(VideoStallMonitor videoStallMonitor);
  }

  @IntDef({
      STATE_NO_STALL,
      STATE_STALL,
      STATE_DEEP_STALL
  })
  @Retention(RetentionPolicy.SOURCE)
  public @interface StallState {}

  public static final int STATE_NO_STALL = 0;
  public static final int STATE_STALL = 1;
  public static final int STATE_DEEP_STALL = 2;

  private final Object stateLock = new Object();
  private final Semaphore notifySemaphore = new Semaphore(1);
  private final Analytics analytics;

  private OnVideoStallListener listener;
  private Subscription intervalSub;
  private Subscription stallGroupSub;
  private int state;
  private boolean paused;
  /**
   * Zero until the first frame after start(). The stall timer skips its ticks while this is zero,
   * so no stall is reported before video begins.
   */
  private long lastFrameTimeMs;
  /**
   * Time of the latest stall tick. onFrameReceived leaves deep stall only once
   * deepStallRecoverThresholdMs have passed since this time.
   */
  private long lastStallTimeMs;
  /**
   * Number of stalls begun since the last group-window tick. Both that tick and start() reset it.
   */
  private int stallGroupCount;
  private int stallThresholdMs;
  private int deepStallThresholdMs;
  private int deepStallRecoverThresholdMs;
  private int stallGroupThreshold;
  private int stallGroupThresholdWindowMs;
  private int stallCount;
  private int deepStallCount;
  private long deepStallStartMs;

  public VideoStallMonitor(OnVideoStallListener listener) {
    this(listener, DEFAULT_STALL_THRESHOLD_MS, DEFAULT_DEEP_STALL_THRESHOLD_MS, DEFAULT_DEEP_STALL_RECOVER_THRESHOLD_MS,
        DEFAULT_STALL_GROUP_THRESHOLD, DEFAULT_STALL_GROUP_THRESHOLD_WINDOW_MS);
  }

  public VideoStallMonitor(OnVideoStallListener listener, int stallThresholdMs, int deepStallThresholdMs,
                           int deepStallRecoverThresholdMs, int stallGroupThreshold, int stallGroupThresholdWindowMs) {
    this.listener = listener;
    this.stallThresholdMs = stallThresholdMs;
    this.deepStallThresholdMs = deepStallThresholdMs;
    this.deepStallRecoverThresholdMs = deepStallRecoverThresholdMs;
    this.stallGroupThreshold = stallGroupThreshold;
    this.stallGroupThresholdWindowMs = stallGroupThresholdWindowMs;
    analytics = Analytics.getSharedInstance();
  }

  public void start() {
    start(true);
  }

  /**
   * start() passes reset=true, which clears the counters and state. resume passes false, so the
   * counts and the current state survive a pause. Each timer is created only if it is not already
   * running, so repeated calls do not add timers.
   */
  private void start(boolean reset) {
    synchronized (stateLock) {
      if (reset) {
        lastStallTimeMs = 0;
        stallGroupCount = 0;
        lastFrameTimeMs = 0;
        stallCount = 0;
        deepStallCount = 0;
        state = STATE_NO_STALL;
      }
      paused = false;
    }
    if (intervalSub == null) {
      // Ticks every stallThresholdMs/2 on RxJava's computation scheduler, for example every 100 ms
      // with the 200 ms default. A stall is therefore noticed at most about half a threshold late.
      intervalSub = Observable.interval((long) (stallThresholdMs / 2f), TimeUnit.MILLISECONDS)
          .subscribe(t -> {
            synchronized (stateLock) {
              if (!paused && lastFrameTimeMs != 0) {
                int oldState = state;
                long timeSinceFrameMs = System.currentTimeMillis() - lastFrameTimeMs;
                // Example with the defaults: 1200 ms since the last frame goes straight to deep
                // stall, while 500 ms gives a stall. A stall tick never downgrades an existing
                // deep stall.
                if (timeSinceFrameMs > deepStallThresholdMs) {
                  Timber.d("Single frame delay caused deep stall");
                  state = STATE_DEEP_STALL;
                  lastStallTimeMs = System.currentTimeMillis();
                } else if (timeSinceFrameMs >= stallThresholdMs) {
                  if (state != STATE_DEEP_STALL) {
                    state = STATE_STALL;
                  }
                  // Only the move out of no stall counts toward the group, so one long stall
                  // counts once. That increment may itself set deep stall.
                  if (oldState == STATE_NO_STALL) {
                    incrementGroupStallCount();
                  }
                  // Counts every tick spent in stall, not once per stall. With the defaults, a 500
                  // ms frame gap adds about four.
                  if (state == STATE_STALL) {
                    stallCount++;
                  }
                  lastStallTimeMs = System.currentTimeMillis();
                }
                handleDeepStallAnalytics(oldState, state);
                if (oldState != state) {
                  notifyListenerOfState(state);
                }
              }
            }
          });
    }
    if (stallGroupSub == null) {
      stallGroupSub = Observable.interval(stallGroupThresholdWindowMs, TimeUnit.MILLISECONDS)
          .subscribe(t -> {
            synchronized (stateLock) {
              if (!paused) {
                int oldState = state;
                // With the default threshold of 3, four or more stall starts in a window put the
                // monitor back into deep stall here, even if frames have since resumed.
                if (stallGroupCount > stallGroupThreshold) {
                  Timber.d("Group of stalls caused deep stall");
                  state = STATE_DEEP_STALL;
                }
                handleDeepStallAnalytics(oldState, state);
                if (oldState != state) {
                  notifyListenerOfState(state);
                }
                // The count restarts every window, so windows are fixed periods rather than a
                // sliding span.
                stallGroupCount = 0;
              }
            }
          });
    }
  }

  private void incrementGroupStallCount() {
    synchronized (stateLock) {
      stallGroupCount++;
      // Example with the default 3: the third stall start in a window sets deep stall at once, and
      // the caller's state comparison then sends the notification.
      if (stallGroupCount >= stallGroupThreshold) {
        Timber.d("Group of stalls caused deep stall");
        state = STATE_DEEP_STALL;
      }
    }
  }

  /**
   * Takes the states before and after a transition. Entering deep stall records its start time and
   * count; leaving it logs the elapsed time to analytics.
   */
  private void handleDeepStallAnalytics(int stateBefore, int stateAfter) {
    incrementDeepStallCount(stateBefore, stateAfter);
    if (hasLeftDeepStallState(stateBefore, stateAfter)) {
      analytics.logDeepStallTime(System.currentTimeMillis() - deepStallStartMs);
      deepStallStartMs = 0;
    }
  }

  private void incrementDeepStallCount(int stateBefore, int stateAfter) {
    if (stateBefore != STATE_DEEP_STALL && stateAfter == STATE_DEEP_STALL) {
      deepStallCount++;
      deepStallStartMs = System.currentTimeMillis();
    }
  }

  private boolean hasLeftDeepStallState(int stateBefore, int stateAfter) {
    return stateBefore == STATE_DEEP_STALL && stateAfter != STATE_DEEP_STALL;
  }

  /**
   * The timers keep running while paused but skip their work.
   */
  public void pause() {
    synchronized (stateLock) {
      paused = true;
    }
  }

  /**
   * Recording a frame first keeps the time spent paused from counting as a stall once ticks
   * resume.
   */
  public void resume() {
    onFrameReceived();
    start(false);
  }

  public void stop() {
    // Logs the duration of an unfinished deep stall. Counts and state are left unchanged, so the
    // getters still report this session.
    if (state == STATE_DEEP_STALL) {
      analytics.logDeepStallTime(System.currentTimeMillis() - deepStallStartMs);
    }
    cancelStallSubs();
  }

  public void onFrameReceived() {
    synchronized (stateLock) {
      lastFrameTimeMs = System.currentTimeMillis();
      long timeSinceStallMs = System.currentTimeMillis() - lastStallTimeMs;

      // A plain stall ends on any frame. A deep stall ends only once deepStallRecoverThresholdMs
      // have passed since the last stall tick. Example with the defaults: a frame 600 ms after
      // that tick keeps deep stall, while one 1100 ms after ends it.
      if (state == STATE_STALL ||
          (state == STATE_DEEP_STALL && timeSinceStallMs > deepStallRecoverThresholdMs)) {
        int oldState = state;
        state = STATE_NO_STALL;
        handleDeepStallAnalytics(oldState, state);
        notifyListenerOfState(this.state);
      }
    }
  }

  /**
   * Nulling the fields lets a later start() create fresh timers.
   */
  private void cancelStallSubs() {
    if (intervalSub != null) {
      intervalSub.unsubscribe();
      intervalSub = null;
    }
    if (stallGroupSub != null) {
      stallGroupSub.unsubscribe();
      stallGroupSub = null;
    }
  }

  public int getStallCount() {
    return stallCount;
  }

  public int getDeepStallCount() {
    return deepStallCount;
  }

  private void notifyListenerOfState(@StallState int state) {
    // Synchronize use of main thread so listener will not interleave its event handlers
    try {
      // The permit is held only while the notification is posted; the main thread delivers posts
      // in order, so handlers still run one at a time.
      notifySemaphore.acquire();

      // The listener call is posted to the main thread rather than made on the calling thread.
      Observable.just(state)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(s -> {
            switch (s) {
              case STATE_DEEP_STALL:
                listener.onDeepStallStart(VideoStallMonitor.this);
                break;
              case STATE_STALL:
                listener.onStallStart(VideoStallMonitor.this);
                break;
              case STATE_NO_STALL:
                listener.onStallEnd(VideoStallMonitor.this);
                break;
            }
            Timber.d("Notified of new state %d", s);
          });
      notifySemaphore.release();
    } catch (InterruptedException e) {
      Timber.e(e, "Interrupted awaiting notify");
    }
  }
}
