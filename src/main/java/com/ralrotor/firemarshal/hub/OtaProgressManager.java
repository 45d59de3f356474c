/*
 * Turns three OTA sources into streams of progress on a 0 to 100 scale: polling Android's
 * DownloadManager, hub OTA progress events, and a timed animation after the hub reboots. Every
 * stream mutates and emits the same OtaUpdateState object, so subscribers see its current values
 * rather than a snapshot. lastCompletedProgressState carries the base offset between stages: the
 * download stage ends at 15, the hub stage starts from the stored base and ends near 60, and the
 * timer runs 60 to 100. A lazily created shared instance holds this state, and reset returns it to
 * zero between runs.
 */
package com.ralrotor.firemarshal.hub;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrotor.firemarshal.R;
import com.ralrotor.firemarshal.Result;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Tracks whether an OTA is running and its progress, and emits progress updates for the UI.
 */
public class OtaProgressManager {

  public static final int PROGRESS_TOTAL = 100;
  public static final int PROGRESS_SEND_COMPLETE = 30;
  public static final int PROGRESS_DOWNLOAD_COMPLETE = 15;
  public static final int PROGRESS_WITHOUT_HUB_REBOOT = 60;
  public static final int PROGRESS_ZERO = 0;

  /**
   * Length of the final animation from 60 to 100, so the bar moves about one point every 1.75
   * seconds.
   */
  public static final int POST_OTA_SLEEP_MS = 70000;

  @Nullable
  private static OtaProgressManager otaProgressManager = null;
  @NonNull
  final OtaUpdateState otaUpdateState;
  @NonNull
  private AtomicBoolean otaInProgress = new AtomicBoolean(false);
  @OtaUiProgressStates
  private int lastCompletedProgressState = PROGRESS_ZERO;
  @Nullable
  private Context context;

  private OtaProgressManager(@NonNull Context context) {
    this.context = context;
    otaUpdateState = new OtaUpdateState();
  }

  @NonNull
  public static OtaProgressManager getSharedInstance(@NonNull Context context) {
    // Created on first call with that caller's context; later contexts are ignored.
    return otaProgressManager == null
        ? (otaProgressManager = new OtaProgressManager(context))
        : otaProgressManager;
  }

  @NonNull
  public OtaUpdateState getOtaUpdateState() {
    return otaUpdateState;
  }

  /**
   * Set whether OTA is in progress, so that other components can check it.
   */
  public void setOtaInProgress(boolean otaInProgress) {
    this.otaInProgress.set(otaInProgress);
  }

  /**
   * Return whether OTA is in progress or not.
   */
  public boolean isOtaInProgress() {
    return otaInProgress.get();
  }

  /**
   * Return the last percent progress i.e the aggregation of all last state.
   */
  @OtaUiProgressStates
  public int getLastCompletedProgressState() {
    return lastCompletedProgressState;
  }

  /**
   * Set the state of the progress manager to indicate that a part of the process
   * was completed.
   *
   * @param otaProgressState The state that completed.
   */
  public void setLastCompletedProgressState(@OtaUiProgressStates int otaProgressState) {
    lastCompletedProgressState = otaProgressState;
  }

  /**
   * Reset the progress state machine.
   */
  public void reset() {
    setOtaInProgress(false);
    otaUpdateState.clear();
    setLastCompletedProgressState(PROGRESS_ZERO);
  }

  /**
   * Returns an observable that watches the hub OTA progress events and sends updates to the
   * progress controller.
   * @return An observable watching progress
   */
  @NonNull
  public Observable<OtaUpdateState> watchOtaProgress() {
    // Read once when this method is called, not per event, so the download check below sees the
    // base as it was at that moment.
    int lastProgressState = getLastCompletedProgressState();
    return HubManager.getSharedInstance(context).getPrimaryHub()
        .flatMap(primary -> primary.observeHubEvents())
        .filter(e -> e instanceof OtaProgressEvent)
             /* Stop once the hub reports the expected percent as complete */
        .takeUntil(e -> ((OtaProgressEvent) e).expectedPercent == 100)
        .flatMap(e -> {
          final OtaProgressEvent event = (OtaProgressEvent) e;
          Timber.d("Got event: %s.", event);
          final int progressStateIdx = OtaJobStateHelper.getSharedInstance(context)
              .getJobStateIdxFromKey(event.phase);

          // Scaling makes the "new" phase reach 30 at 8 percent: from base 0, 0.08 × 375 = 30;
          // after a download left the base at 15, 15 + 0.08 × 187.5 = 30.
          float multiplier = 375.0f;
          if (progressStateIdx == OtaJobStateHelper.OtaJobStateNew) {
            if (lastProgressState == PROGRESS_DOWNLOAD_COMPLETE) {
              multiplier = 187.5f;
            }
          } else {
            // Any other phase, including unmapped ones that map to state 0, moves the base to 30
            // and spreads the hub percent over 30 more points, so 50 percent gives 30 + 0.5 × 30 =
            // 45 and 100 percent gives 60.
            setLastCompletedProgressState(PROGRESS_SEND_COMPLETE);
            multiplier = PROGRESS_SEND_COMPLETE;
          }
          // Reads the base live, so the value just set in the other branch is used.
          final float progress = getLastCompletedProgressState()
                                  + (event.getPercentProgressAsFloat() * /* apply scaling */
                                     multiplier);
          otaUpdateState.setProgress(progress);
          otaUpdateState.setProgressStateIdx(progressStateIdx);
          otaUpdateState.setExpectedDurationS(event.expectedTimeRemainingS);
          otaUpdateState.setResult(Result.createWithSuccess());
          // Emits the shared object itself rather than a copy.
          return (Observable.just(otaUpdateState));
        }).observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Returns an observable that watches the OTA download progress and sends updates to the
   * progress controller.
   * @param downloadId The download ID provided by @link{android.app.DownloadManager}.
   * @return An observable watching progress
   */
  @NonNull
  public Observable<OtaUpdateState> watchOtaDownloadProgress(final long downloadId) {
    // Polls synchronously on the subscribing thread, querying again without pause until the
    // download reports success, failure or an unreadable status.
    return Observable.create(new Observable.OnSubscribe<OtaUpdateState>() {
      @Override
      public void call(@NonNull Subscriber<? super OtaUpdateState> subscriber) {
        try {
          // A negative id means no download is needed, so progress jumps straight to 15 and the
          // base is set for the hub stage.
          if (downloadId < 0) {
            Timber.d("OTA download already completed");
            otaUpdateState.setProgress(0.0f + PROGRESS_DOWNLOAD_COMPLETE);
            otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateDownloadSuccess);
            setLastCompletedProgressState(PROGRESS_DOWNLOAD_COMPLETE);
            subscriber.onNext(otaUpdateState);
            subscriber.onCompleted();
          } else {
            DownloadManager dm =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query dmQuery = new DownloadManager.Query();
            dmQuery.setFilterById(downloadId);
            boolean downloadInProgress = true;
            float lastSafeProgress = 0.0f;

            while (downloadInProgress) {
              Cursor dmCursor = dm.query(dmQuery);
              try {
              // A null or empty cursor ends the watch with an error.
              if (dmCursor != null && dmCursor.moveToFirst()) {
                // Column indexes are looked up per query because each query returns a new cursor.
                int colIdxStatus = dmCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int colIdxReason = dmCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int colIdxDownloaded = dmCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int colIdxTotal = dmCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                // Unpack download status and send updates to progress manager
                if (dmCursor.getInt(colIdxStatus) == DownloadManager.STATUS_SUCCESSFUL) {
                  Timber.d("OTA download for id " + downloadId + " is complete");
                  downloadInProgress = false;
                  // Emitted before the base is set and before completion.
                  otaUpdateState.setProgress(0.0f + PROGRESS_DOWNLOAD_COMPLETE);
                  otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateDownloadSuccess);
                  subscriber.onNext(otaUpdateState);
                  setLastCompletedProgressState(PROGRESS_DOWNLOAD_COMPLETE);
                  subscriber.onCompleted();
                } else if (dmCursor.getInt(colIdxStatus) == DownloadManager.STATUS_FAILED) {
                  Timber.e("OTA download for id " + downloadId + " failed with reason: "
                      + dmCursor.getInt(colIdxReason));
                  downloadInProgress = false;
                  // The reason code is appended to the message, so the failure can be told apart
                  // downstream.
                  otaUpdateState.setResult(Result.createWithThrowable(
                      new Throwable("OTA_DOWNLOAD_FAILED_" + dmCursor.getInt(colIdxReason))));
                  otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateDownloadFailed);
                  subscriber.onNext(otaUpdateState);
                } else {
                  // Bytes so far over total bytes, scaled into the first 15 points, for example 3
                  // of 10 MB gives 0.3 and progress 4.5.
                  final float downloadProgress =
                      (float) dmCursor.getInt(colIdxDownloaded) / dmCursor.getInt(colIdxTotal);
                  otaUpdateState.setProgress(PROGRESS_DOWNLOAD_COMPLETE * downloadProgress);
                  otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateDownloading);
                  // Only update every 20%
                  if (downloadProgress - lastSafeProgress > 0.2f) {
                    subscriber.onNext(otaUpdateState);
                    lastSafeProgress = downloadProgress;
                  }
                }
              } else {
                Timber.e("Could not determine status of OTA download for id " + downloadId);
                downloadInProgress = false;
                // Ends the stream with an error, and no further state is emitted.
                subscriber.onError(new IllegalStateException(
                    "Could not determine status of OTA download for id " + downloadId));
              }
              } finally {
                // Closed on every pass, whichever branch ran, since a new cursor is opened each
                // time.
                if (dmCursor != null) {
                  dmCursor.close();
                }
              }
            }
          }
        } catch (Exception e) {
          // Any exception thrown while querying, reading columns or casting the service ends the
          // stream through onError.
          Timber.e(e, "Error occurred while watching OTA download progress");
          subscriber.onError(e);
        }
      }
    }).observeOn(AndroidSchedulers.mainThread());
  }

  /**
   * Emits progress animated from PROGRESS_WITHOUT_HUB_REBOOT to PROGRESS_TOTAL over
   * POST_OTA_SLEEP_MS.
   */
  @NonNull
  public Observable<OtaUpdateState> updateProgressByTimer() {
    return Observable.create(new Observable.OnSubscribe<OtaUpdateState>() {
      @Override
      public void call(Subscriber<? super OtaUpdateState> subscriber) {
        // Emitted at once, keeping the previous state index until the first animation frame.
        otaUpdateState.setProgress(PROGRESS_WITHOUT_HUB_REBOOT);
        subscriber.onNext(otaUpdateState);
        // ValueAnimator needs a Looper thread, so it is created and started on a main-thread
        // worker.
        AndroidSchedulers.mainThread().createWorker().schedule(() -> {
          final ValueAnimator anim = ValueAnimator.ofInt(PROGRESS_WITHOUT_HUB_REBOOT, PROGRESS_TOTAL);
          anim.addUpdateListener((animation) -> {
            // Animated integers run 60 to 100, and each frame re-emits the shared state.
            otaUpdateState.setProgress((Integer) animation.getAnimatedValue());
            otaUpdateState.setProgressStateIdx(OtaJobStateHelper.OtaJobStateCompletingProgress);
            subscriber.onNext(otaUpdateState);
          });
          anim.setDuration(POST_OTA_SLEEP_MS);
          anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              // Completion waits for the animation to end, about 70 seconds after start.
              subscriber.onCompleted();
            }
          });
          anim.start();
        });
      }
    });
  }

  /**
   * Stage bases in the order they are reached: 15 after download, 30 after sending, 60 before the
   * final timer.
   */
  @IntDef({PROGRESS_ZERO, PROGRESS_SEND_COMPLETE, PROGRESS_DOWNLOAD_COMPLETE, PROGRESS_WITHOUT_HUB_REBOOT})
  @Retention(RetentionPolicy.SOURCE)
  public @interface OtaUiProgressStates {
  }

  /**
   * Object to hold OTA update data
   */
  public static class OtaUpdateState {
    /**
     * Sentinel kept until a hub event supplies a remaining time.
     */
    public static final int EXPECTED_DURATION_UNKNOWN = -1;

    private float progress = 0.0f;
    @OtaJobStateHelper.OtaJobState
    private int progressState = OtaJobStateHelper.OtaJobStateNone;
    @NonNull
    private Result result = Result.createWithSuccess();
    private int expectedDurationS = EXPECTED_DURATION_UNKNOWN;

    /**
     * Private, so only the manager creates the single shared instance.
     */
    private OtaUpdateState() {
    }

    public void setProgress(float val) {
      progress = val;
    }

    public float getProgress() {
      return progress;
    }

    public void setProgressStateIdx(@OtaJobStateHelper.OtaJobState int progressState) {
      this.progressState = progressState;
    }

    @OtaJobStateHelper.OtaJobState
    public int getProgressStateIdx() {
      return progressState;
    }

    public String getProgressStateTitle(@NonNull Context context) {
      // Uses the state value as the array position, with the same ordering rule as
      // OtaJobStateHelper.
      return context.getResources().getStringArray(R.array.ota_progress_states)[progressState];
    }

    public void setResult(@NonNull Result result) {
      this.result = result;
    }

    @NonNull
    public Result getResult() {
      return result;
    }

    public int getExpectedDurationS() {
      return expectedDurationS;
    }

    public void setExpectedDurationS(int expectedDurationS) {
      this.expectedDurationS = expectedDurationS;
    }

    /**
     * Restores the field defaults; called by reset.
     */
    public void clear() {
      expectedDurationS = EXPECTED_DURATION_UNKNOWN;
      progress = 0.0f;
      progressState = OtaJobStateHelper.OtaJobStateNone;
      result = Result.createWithSuccess();
    }
  }
}
