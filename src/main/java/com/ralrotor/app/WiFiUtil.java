/*
 * Warns the user about the device's Wi-Fi limits with two dialogs: one when the 5 GHz band is
 * unsupported, which offers a page of compatible devices, and one when the system's
 * poor-network-avoidance setting is on, which offers to open Wi-Fi settings. Each show method
 * returns true only when it showed a dialog and gives that dialog the caller's dismiss listener,
 * so the caller can continue once the user closes it. When false is returned, the listener is
 * never called. The avoidance check reads the system setting for the running API level and falls
 * back to a framework default when the setting is unset.
 */
package com.ralrotor.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.ralrotor.app.rest.UrlListInfo;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.firemarshal.DeviceUtil;

import java.lang.reflect.Field;

public class WiFiUtil {

    /**
     * The positive button only closes the dialog, while the negative button opens the
     * compatible-devices page; either way, dismissal reaches onDismissListener.
     */
    public static boolean show5GhzWifiDialogIfNecessary(@NonNull final Activity activity,
                                                        DialogInterface.OnDismissListener onDismissListener) {
        if (!is5GhzWifiSupported(activity)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(activity.getString(R.string.five_ghz_wifi_support_dialog_title))
                    .setMessage(activity.getString(R.string.five_ghz_wifi_support_dialog_msg))
                    .setPositiveButton(activity.getString(R.string.ok), null)
                    .setNegativeButton(activity.getString(R.string.view_compatible_devices),
                            (dialogInterface, i) -> showCompatibleDevices(activity))
                    .setOnDismissListener(onDismissListener)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Here the roles are reversed: the positive button leads to Wi-Fi settings and the negative
     * button only closes the dialog.
     */
    public static boolean showPoorNetworkAvoidanceDialogIfNecessary(@NonNull final Context context,
                                                        DialogInterface.OnDismissListener onDismissListener) {
        if (isPoorNetworkAvoidanceEnabled(context)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.poor_network_avoidance_dialog_title))
                    .setMessage(context.getString(R.string.poor_network_avoidance_dialog_msg))
                    .setNegativeButton(context.getString(R.string.ignore), null)
                    .setPositiveButton(context.getString(R.string.go_to_settings),
                            (dialogInterface, i) -> showAdvancedWifiSettingsIfAvailable(context))
                    .setOnDismissListener(onDismissListener)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Returns the system's poor-network-avoidance flag. It is a global setting from API 17 and a
     * secure setting on API 15 and 16; on older versions it is reported as off.
     */
    public static boolean isPoorNetworkAvoidanceEnabled(Context ctx) {
        int val;
        ContentResolver contentResolver = ctx.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val = Settings.Global.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            val = Settings.Secure.getInt(contentResolver, "wifi_watchdog_poor_network_test_enabled", -1);
        } else {
            return false;
        }
        boolean enabled;
        // -1 marks the setting as absent; otherwise 1 means on and any other stored value means
        // off.
        if (val != -1) {
            enabled = val == 1;
        } else { //If not set
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // With no stored value on API 17 or later, the framework default is read by
                // reflection from a hidden class. If the class or field cannot be reached, the
                // feature is treated as off.
                try {
                    final String str_WifiStateMachineClass = "android.net.wifi.WifiWatchdogStateMachine";
                    Class<?> wifiClass = Class.forName(str_WifiStateMachineClass);
                    Field defValue = wifiClass.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                    if (!defValue.isAccessible()) defValue.setAccessible(true);
                    enabled = defValue.getBoolean(null);
                } catch (IllegalAccessException | NoSuchFieldException |
                        ClassNotFoundException | IllegalArgumentException e) {
                    enabled = false;
                }
            } else {
                // On API 15 and 16, an unset value counts as enabled.
                enabled = true;
            }
        }
        if (enabled) return true;
        else return false;
    }

    /**
     * @return Returns true if the device supports the 5 GHz band, false otherwise
     */
    private static boolean is5GhzWifiSupported(@NonNull Context ctx) {
        // WifiManager is taken from the application context, so the service is not tied to the
        // calling activity.
        WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.is5GHzBandSupported();
    }

    /**
     * Fetches the URL list from the shared UrlLoader and, once a value arrives, opens the site's
     * /compatibility page in a custom tab.
     */
    private static void showCompatibleDevices(Activity host) {
        UrlLoader.Companion.getSharedInstance(host.getApplicationContext()).getUrls().subscribe((UrlListInfo urlListInfo) -> {
            ViewUtils.openUrlInCustomTab(host, urlListInfo.getWebsiteUrl() + "/compatibility");
        });
    }

    /**
     * MATCH_DEFAULT_ONLY limits resolution to activities that accept implicit intents with the
     * default category, which is how startActivity resolves them. A true result therefore means a
     * matching target exists.
     */
    private static boolean activityExists(Context ctx, Intent intent) {
        ResolveInfo info = ctx.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }

    /**
     * Devices that DeviceUtil.isDevice matches for that model string go to the advanced Wi-Fi
     * screen when it resolves. All others, including matched devices where it does not resolve,
     * get the general Wi-Fi settings screen, and if even that is missing nothing opens.
     */
    private static void showAdvancedWifiSettingsIfAvailable(Context ctx) {
        Intent intent = new Intent("android.settings.WIFI_IP_SETTINGS");
        if (DeviceUtil.isDevice("SAMSUNG SM-G93") && activityExists(ctx, intent)) {
            ctx.startActivity(intent);
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            if (activityExists(ctx, intent)) {
                ctx.startActivity(intent);
            }
        }
    }
}
