// Stand-in for net.hockeyapp.android.utils.HockeyLog (HockeyApp SDK logging; the HockeyApp service
// is gone and its SDK is not in the build): the level below which the stand-ins' own lines are dropped.
package net.hockeyapp.android.utils;

import android.util.Log;

public final class HockeyLog {

    private static final String TAG = "HockeyApp";

    private static int logLevel = Log.ERROR;

    private HockeyLog() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(int priority, String message) {
        if (priority >= logLevel) {
            Log.println(priority, TAG, message);
        }
    }
}
