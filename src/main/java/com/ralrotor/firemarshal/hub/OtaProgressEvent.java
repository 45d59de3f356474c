/*
 * Reads the hub's OTA progress fields from an event's user info, using 0 or "Unknown" when a key
 * is missing, and exposes the whole-number percent as a fraction of 100.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.util.Map;

/**
 * OTA progress reported by the hub.
 */
public class OtaProgressEvent extends HubEvent {

  public static final int PROGRESS_TOTAL = 100;
  /**
   * Eight percent as a fraction, 8 / 100 = 0.08.
   */
  public static final float PROGRESS_FILE_RETRIEVED = 8.0f / PROGRESS_TOTAL;

  public final int percent;
  @NonNull
  public final String phase;
  public final int expectedTimeRemainingS;
  public final int expectedPercent;
  public final int error;

  public OtaProgressEvent(@NonNull String event, @NonNull Map<String, CompositeValue> userInfo) {
    super(event, userInfo);

    // Each field is read once here and is final, so a missing key stays at its default for the
    // event's life.
    percent = getInt("ota.progress.percent", 0);
    phase = getString("ota.progress.phase", "Unknown");
    expectedTimeRemainingS = getInt("ota.progress.expected_time", 0);
    expectedPercent = getInt("ota.progress.expected_percent", 0);
    error = getInt("ota.progress.error", 0);
  }

  public float getPercentProgressAsFloat() {
    // Float cast before dividing keeps the fraction, for example percent 40 gives 0.4 rather than
    // integer 0.
    return (float) percent / PROGRESS_TOTAL;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("OtaProgressEvent{");
    sb.append("percent=").append(percent);
    sb.append(", phase='").append(phase).append('\'');
    sb.append(", expectedTimeRemainingS=").append(expectedTimeRemainingS);
    sb.append(", expectedPercent=").append(expectedPercent);
    sb.append(", error=").append(error);
    sb.append('}');
    return sb.toString();
  }
}
