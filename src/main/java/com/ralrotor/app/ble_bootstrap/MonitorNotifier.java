package com.ralrotor.app.ble_bootstrap;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * A MonitorNotifier receives region enter and exit events from region monitoring.
 */
public interface MonitorNotifier {
    /**
     * Region state values: INSIDE is 1 and OUTSIDE is 0.
     */
    public static final int INSIDE = 1;
    public static final int OUTSIDE = 0;
    /**
     *  Called when a monitored region is entered.
     */
    void didEnterRegion(Region region, MonitoringStatus.MatchedRegionInfo matchedRegionInfo);

    /**
     *  Called when a monitored region is exited; the match info may be null.
     */
    void didExitRegion(Region region, @Nullable MonitoringStatus.MatchedRegionInfo matchedRegionInfo);

  /**
   * Implementations of didExitRegion must accept null match info.
   */
  Context getApplicationContext();
}
