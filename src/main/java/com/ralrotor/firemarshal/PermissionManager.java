/*
 * Answers permission and location-setting questions through static checks on a given context.
 * Location permission counts as held when either the coarse or fine grant is present; both
 * location-mode readers query the secure LOCATION_MODE setting and log failures with Timber
 * instead of throwing.
 */
package com.ralrotor.firemarshal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import timber.log.Timber;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class PermissionManager {

    public static boolean hasLocationPermission(@NonNull final android.content.Context context) {
        return hasPermission(context, ACCESS_COARSE_LOCATION) ||
                hasPermission(context, ACCESS_FINE_LOCATION);
    }

    public static boolean hasPermission(@NonNull final android.content.Context context, @NonNull final String permission) {
        // Checks the caller of an ongoing IPC, or this process when none is in progress.
        int res = context.checkCallingOrSelfPermission(permission);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areLocationServicesEnabled(android.content.Context context) {
        int locationSettings = 0;

        try {
            locationSettings = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception ex) {
            Timber.e(ex, "failed to get location settings");
        }


        // LOCATION_MODE_OFF is 0, the starting value, so a failed read reports location services
        // as disabled.
        return (locationSettings != Settings.Secure.LOCATION_MODE_OFF);
    }

    public static int getLocationServicesAuthorization(android.content.Context context) {
        int locationSettings = 0;

        try {
            locationSettings = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception ex) {
            Timber.e(ex, "failed to get location authorization");
        }


        // Returns the raw mode; 0 on failure, equal to LOCATION_MODE_OFF.
        return locationSettings;
    }
}
