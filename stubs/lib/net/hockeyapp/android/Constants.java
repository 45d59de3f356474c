// Stand-in for net.hockeyapp.android.Constants (HockeyApp SDK; the service is gone and its SDK is
// not in the build): what loadFromContext reads from the app and device, for the crash files.
package net.hockeyapp.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Constants {

    /** The app's files directory, where ExceptionHandler saves crashes; null before loadFromContext. */
    public static String FILES_PATH;
    public static String APP_PACKAGE;
    public static String APP_VERSION;
    public static String APP_VERSION_NAME;
    public static String ANDROID_VERSION = Build.VERSION.RELEASE;
    public static String PHONE_MANUFACTURER = Build.MANUFACTURER;
    public static String PHONE_MODEL = Build.MODEL;

    private Constants() {
    }

    public static void loadFromContext(Context context) {
        if (context == null) {
            return;
        }
        FILES_PATH = context.getFilesDir().getAbsolutePath();
        APP_PACKAGE = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
            APP_VERSION = String.valueOf(info.versionCode);
            APP_VERSION_NAME = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            APP_VERSION = APP_VERSION_NAME = "unknown";
        }
    }
}
