/*
 * Translates OTA job phase strings reported by the hub into integer state indices, and those
 * indices into display titles from the ota_progress_states string array. Phase keys sit in a
 * static map, while a lazily created shared instance keeps a Context for resource lookups. The key
 * lookup falls back to OtaJobStateNone whenever a key cannot be matched, and
 * getJobStateStringFromKey chains both lookups, so every phase string ends in some title.
 */
package com.ralrotor.firemarshal.hub;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralrotor.firemarshal.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class OtaJobStateHelper {

  public static final int OtaJobStateNone = 0;
  public static final int OtaJobStateNew = 1;
  public static final int OtaJobStateRetrieved = 2;
  public static final int OtaJobStateVerified = 3;
  public static final int OtaJobStateSendingRSMFW = 4;
  public static final int OtaJobStateWaitRSMCheckin = 5;
  public static final int OtaJobStateUpdating = 6;
  public static final int OtaJobStateSuccess = 7;
  public static final int OtaJobStateFailed = 8;
  public static final int OtaJobStateDownloading = 9;
  public static final int OtaJobStateDownloadFailed = 10;
  public static final int OtaJobStateDownloadSuccess = 11;
  public static final int OtaJobStateWaitingForHubToBoot = 12;
  public static final int OtaJobStateCompletingProgress = 13;
  public static final int OtaJobStateSendingOtaToHub = 14;
  public static final int OtaJobStateSendingOtaToHubComplete = 15;


  /**
   * Only the states 0 to 8 and 13 have keys here; the two entries for 0 and 13 are keyed by the
   * constant name, the rest by the hub's lowercase phase name, so a phase such as "downloading" is
   * not found.
   */
  public static Map<String, Integer> JobStateMap = new HashMap<>();
  private static OtaJobStateHelper instance = null;

  static {
    JobStateMap.put("OtaJobStateNone", OtaJobStateNone);
    JobStateMap.put("OtaJobStateCompletingProgress", OtaJobStateCompletingProgress);
    JobStateMap.put("new", OtaJobStateNew);
    JobStateMap.put("retrieved", OtaJobStateRetrieved);
    JobStateMap.put("verified", OtaJobStateVerified);
    JobStateMap.put("sending_rsmfw", OtaJobStateSendingRSMFW);
    JobStateMap.put("wait_rsm_checkin", OtaJobStateWaitRSMCheckin);
    JobStateMap.put("updating", OtaJobStateUpdating);
    JobStateMap.put("success", OtaJobStateSuccess);
    JobStateMap.put("failed", OtaJobStateFailed);
  }

  @Nullable
  private Context context;

  private OtaJobStateHelper(@NonNull Context context) {
    this.context = context;
  }

  /**
   * Use getApplicationContext() for a long lasting instance
   */
  public static OtaJobStateHelper getSharedInstance(@NonNull Context context) {
    // The first caller's context is kept for the life of the instance; later calls ignore their
    // argument.
    if (instance == null) {
      instance = new OtaJobStateHelper(context);
    }
    return instance;
  }

  public int getJobStateIdxFromKey(@Nullable String otaJobState) {
    Timber.d("OTA: %s", otaJobState);
    // Null, empty and unmapped keys all give 0, for example "verified" gives 3 but "VERIFIED"
    // gives 0.
    if (TextUtils.isEmpty(otaJobState) || !JobStateMap.containsKey(otaJobState)) return OtaJobStateNone;
    return JobStateMap.get(otaJobState);
  }

  public String getJobStateStringFromIdx(@OtaJobState int jobState) {
    Resources res = context.getResources();
    String[] jobStates = res.getStringArray(R.array.ota_progress_states);
    // The state value is used directly as the array position, so the array needs one entry per
    // state in constant order; a value past its end throws ArrayIndexOutOfBoundsException.
    return jobStates[jobState];
  }

  public String getJobStateStringFromKey(@Nullable String otaJobState) {
    return getJobStateStringFromIdx(getJobStateIdxFromKey(otaJobState));
  }

  /**
   * Source-retained, so it only lets lint check that arguments are one of these sixteen constants
   * and costs nothing at runtime.
   */
  @IntDef({
      OtaJobStateNone, OtaJobStateNew, OtaJobStateRetrieved, OtaJobStateVerified,
      OtaJobStateSendingRSMFW, OtaJobStateWaitRSMCheckin, OtaJobStateUpdating,
      OtaJobStateSuccess, OtaJobStateFailed, OtaJobStateDownloading, OtaJobStateDownloadFailed,
      OtaJobStateDownloadSuccess, OtaJobStateWaitingForHubToBoot, OtaJobStateCompletingProgress,
      OtaJobStateSendingOtaToHub, OtaJobStateSendingOtaToHubComplete})

  @Retention(RetentionPolicy.SOURCE)
  public @interface OtaJobState {
  }
}
