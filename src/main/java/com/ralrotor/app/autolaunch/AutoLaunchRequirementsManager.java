/*
 * Decides whether the device can support auto launch. The magnet check needs four things at once:
 * Bluetooth turned on, location permission granted, a location mode other than off, and a compass
 * sensor feature. The proximity check adds a proximity sensor feature on top of those. Every
 * method is static and reads the system state again on each call, so nothing is cached between
 * calls.
 */
package com.ralrotor.app.autolaunch;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.ralrotor.firemarshal.PermissionManager;

import timber.log.Timber;

/**
 * Checks that the device state and sensor hardware allow the auto launch service to work:
 * Bluetooth, location permission, location services and a magnetometer, plus a proximity sensor
 * for the proximity requirements.
 */
public class AutoLaunchRequirementsManager {

    public static boolean areMagnetRequirementsSatisfied(Context context) {
        boolean bluetoothEnabled = isBluetoothEnabled();
        boolean hasLocationPermission = PermissionManager.hasLocationPermission(context);
        boolean locationServiceEnabled = isLocationServiceEnabled(context);
        boolean hasMagnetometer = hasMagnetometer(context);
        // All four values are computed before the AND, so each check runs even when an earlier one
        // has already failed.
        return  bluetoothEnabled &&
                hasLocationPermission &&
                locationServiceEnabled &&
                hasMagnetometer;
    }

    public static boolean areProximityRequirementsSatisfied(Context context) {
        boolean magnetRequirementsSatisfied = areMagnetRequirementsSatisfied(context);
        boolean hasProximitySensor = hasProximitySensor(context);
        return magnetRequirementsSatisfied && hasProximitySensor;
    }

    public static boolean hasMagnetometer(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }

    public static boolean hasProximitySensor(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
    }

    /**
     * @return returns the state of Bluetooth on the device.
     */
    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter returns null on hardware without Bluetooth, so a null adapter is
        // treated the same as Bluetooth turned off.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static boolean isLocationServiceEnabled(Context context) {
        // The default is off, so a missing setting (caught below) counts as location being
        // disabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            Timber.e(e, "Failed to retrieve location mode");
        }
        // Any mode other than off counts as enabled, for example battery saving or high accuracy.
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

}
