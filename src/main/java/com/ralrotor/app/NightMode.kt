package com.ralrotor.app

import android.content.Context
import android.location.LocationManager
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator
import com.ralrotor.firemarshal.PermissionManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import timber.log.Timber

/**
 * Gets whether the app should operate in night mode or not. Night mode can be determined normally
 * via a user preference or automatically set by the current sun rise and sunset times at the
 * current location.
 *
 */
fun shouldUseNightMode(context: Context): Boolean {
    val prefsManager = PreferencesManager.getInstance(context)
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Stays false when auto mode has no permission or no known location, so those cases fall back
    // to day mode.
    var use = false

    if (prefsManager.isAutoNightMode) {
        if (PermissionManager.hasLocationPermission(context.applicationContext)) {
            // The passive provider only returns a fix that was already obtained, so this can be
            // null even with permission granted.
            val currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
            if (currentLocation == null) {
                Timber.e("Failed to determine NightMode without last location.")
                Util.debugToast(context, "Failed to determine NightMode", false)
            } else {
                val sunRiseLocation = com.luckycatlabs.sunrisesunset.dto.Location(currentLocation.latitude, currentLocation.longitude)
                // Uses the device time zone so the returned calendars compare directly with
                // Calendar.getInstance().
                val calculator = SunriseSunsetCalculator(sunRiseLocation, TimeZone.getDefault())

                val now = Calendar.getInstance()
                val sunsetCal = calculator.getCivilSunsetCalendarForDate(now)
                val sunriseCal = calculator.getCivilSunriseCalendarForDate(now)

                // A bit of manual adjusting here to make sunset 30 minutes earlier and sunrise 30 minutes after
                sunsetCal.add(Calendar.MINUTE, -30)
                sunriseCal.add(Calendar.MINUTE, 30)

                // Both times are for today. With civil sunrise at 06:00 and sunset at 20:00, night
                // runs from 19:30 to 06:30.
                use = now.after(sunsetCal) || now.before(sunriseCal)

                val sdf = SimpleDateFormat()
                Timber.d("Setting NightMode %b based on sunrise/sunset at %s, %s", use, sdf.format(sunriseCal.time), sdf.format(sunsetCal.time))
            }

        } else {
            Timber.e("Unable to determine NightMode without location permission enabled.")
            Util.debugToast(context, "Failed to determine NightMode", false)
        }

    } else {
        use = prefsManager.getNightMode()
        Timber.d("Auto MightMode disabled. Setting night mode based on preference",use)
    }

    return use
}
