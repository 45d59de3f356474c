package com.ralrotor.firemarshal;

import android.os.Build;

import java.util.Locale;

public class DeviceUtil {
    /**
     * True when "MANUFACTURER MODEL" starts with the given prefix, ignoring case. For example
     * "SAMSUNG SM-G93" matches a samsung SM-G930F or SM-G935F.
     */
    public static boolean isDevice(String manufacturerAndModelPrefix) {
        String device = (Build.MANUFACTURER + " " + Build.MODEL).toUpperCase(Locale.US);
        return device.startsWith(manufacturerAndModelPrefix.toUpperCase(Locale.US));
    }
}
