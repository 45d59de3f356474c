/*
 * Builds a vision alert event from hub user info, reading the alert level directly and the three
 * zonal weights with a default of 0. The level is then turned into a display label or a distance
 * in feet.
 */
package com.ralrotor.firemarshal.hub;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * This event carries the alert level and zonal weights emitted by visiond.
 */
public class VisionAlertEvent extends HubEvent {

  public static final int NONE = 0;
  public static final int CAUTION = 1;  // 6.5ft
  public static final int WARNING = 2;  // 4.0ft
  public static final int STOP = 3;     // 2.0ft

  @AlertLevel
  public final int alertLevel;

  public final int leftWeight;
  public final int centerWeight;
  public final int rightWeight;

  public VisionAlertEvent(@NonNull String event, @NonNull Map<String, CompositeValue> userInfo) {
    super(event, userInfo);

    // Unlike the weights, the level has no default: a missing key gives null from the map and this
    // call throws NullPointerException.
    alertLevel = userInfo.get("visiond.alert.level").getIntegerValue();
    leftWeight = getInt("visiond.alert.level.zonal.left", 0);
    centerWeight = getInt("visiond.alert.level.zonal.center", 0);
    rightWeight = getInt("visiond.alert.level.zonal.right", 0);
  }

  public String describeAlert() {
    String description;
    switch (alertLevel) {
      case NONE:
        description = "None";
        break;
      case CAUTION:
        description = "Caution";
        break;
      case WARNING:
        description = "Warning";
        break;
      case STOP:
        description = "Stop";
        break;
      default:
        // Levels outside 0 to 3 are labelled with their number, for example "Unknown level 7".
        description = "Unknown level " + alertLevel;
    }
    return description;
  }

  /**
   * Maps the alert level to a distance in feet, or returns the given default for other levels.
   */
  public float getAlertDistanceFtOrDefault(float defaultDistanceFt) {
    // NONE and unknown levels keep the caller's default, for example NONE with 10.0 returns 10.0.
    float distanceFt = defaultDistanceFt;
    switch (alertLevel) {
      case CAUTION:
        distanceFt = 6.5f;
        break;
      case WARNING:
        distanceFt = 4.0f;
        break;
      case STOP:
        distanceFt = 2.0f;
        break;
    }

    return distanceFt;
  }

  @IntDef({NONE, CAUTION, WARNING, STOP})
  @Retention(RetentionPolicy.SOURCE)
  public @interface AlertLevel {
  }
}
