package com.ralrotor.app.ota;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.ralrotor.app.R;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import timber.log.Timber;

/**
 * Decides whether this app and the hub firmware can work together. The app names the lowest
 * firmware number it needs (minFwNumber); the firmware names the lowest app number it works with
 * (minimumCompatibleNumber). Numbers only compare within one branch, so a hub on another branch
 * takes the firmware this app bundles.
 */
public class CompatibilityManager {

    private static final int COMPATIBLE = 0;
    private static final int APP_UPDATE_NEEDED = 1;
    private static final int HUB_UPDATE_NEEDED = 2;

    private CompatibilityManager() {
    }

    /**
     * Returns 0 when compatible, 1 when the app must be updated and 2 when the hub must be
     * updated. With the developer setting "do not force compat" every verdict becomes 0.
     */
    public static int checkCompatibility(Context context, String appBranch, int appNumber, int appMinFwNumber,
                                         String hubBranch, int hubNumber, int hubMinCompatibleNumber) {
        int result;
        if (appBranch == null || !appBranch.equals(hubBranch) || hubNumber < appMinFwNumber) {
            result = HUB_UPDATE_NEEDED;
        } else if (appNumber < hubMinCompatibleNumber) {
            result = APP_UPDATE_NEEDED;
        } else {
            result = COMPATIBLE;
        }
        Timber.d("HUB CHECK - app %s.%d (needs fw %d), hub %s.%d (needs app %d): %d", appBranch, appNumber,
                appMinFwNumber, hubBranch, hubNumber, hubMinCompatibleNumber, result);
        if (result != COMPATIBLE && DeveloperPreferenceManager.getInstance(context).getDoNotForceCompat()) {
            Timber.d("HUB CHECK - not forcing compatibility (developer setting)");
            result = COMPATIBLE;
        }
        return result;
    }

    /**
     * Tells the user to update the app; Update opens the store page, and either button closes the
     * activity. Call on the main thread.
     */
    public static void showIncompatibleAppDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.incompatible_app_title)
                .setMessage(R.string.incompatible_app_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_app, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Timber.w("No store app to update from");
                    }
                    activity.finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> activity.finish())
                .show();
    }
}
