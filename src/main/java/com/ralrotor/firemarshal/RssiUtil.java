/*
 * Maps an RSSI reading to one of five coarse signal levels, which the Signal IntDef marks for lint
 * checks.
 */
package com.ralrotor.firemarshal;

import android.support.annotation.IntDef;

public class RssiUtil {
  public static final int SIGNAL_NONE = 0;
  public static final int SIGNAL_FAINT = 1;
  public static final int SIGNAL_LOW = 2;
  public static final int SIGNAL_MEDIUM = 3;
  public static final int SIGNAL_HIGH = 4;

  @Signal
  public static int getSignalFromRssi(int rssi) {
    int signal;
    if (rssi > -50) {
      signal = SIGNAL_HIGH;
    } else if (rssi > -60) {
      signal = SIGNAL_MEDIUM;
    } else if (rssi > -80) {
      signal = SIGNAL_LOW;
    } else if (rssi > -90) {
      signal = SIGNAL_FAINT;
    } else {
      signal = SIGNAL_NONE;
    }
    return signal;
  }

  @IntDef({
      SIGNAL_NONE,
      SIGNAL_FAINT,
      SIGNAL_LOW,
      SIGNAL_MEDIUM,
      SIGNAL_HIGH
  })
  public @interface Signal {
  }
}
