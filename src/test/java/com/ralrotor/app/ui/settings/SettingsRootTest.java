package com.ralrotor.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.OnboardedPhone.until;
import static stubs.host.TestPhone.hub;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.OnboardedPhone;
import stubs.host.Radios;
import stubs.host.TestPhone;

/** The settings root (job 10) in an app onboarded to the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class SettingsRootTest {
    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    private static int shownResource(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsRootShowsTheBatteryAndTogglesAlertsAutoLaunchAndCarData() throws Exception {
        OnboardedPhone.onboard();
        SettingsPreferenceActivity settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
        ImageView battery = settings.findViewById(R.id.battery_icon);
        until(() -> shownResource(battery) == R.drawable.ic_set_battery_5);  // the hub's 80 %

        SwitchCompat carData = settings.findViewById(R.id.allow_acess_to_car_data_switch);
        assertTrue(carData.isChecked());
        settings.findViewById(R.id.allow_acess_to_car_data).performClick();
        until(() -> "disabled".equals(hub.getOBDInterfaceState()));
        settings.findViewById(R.id.allow_acess_to_car_data).performClick();
        until(() -> !"disabled".equals(hub.getOBDInterfaceState()));
        assertTrue(PreferencesManager.getInstance(settings).getAllowAccessToCarData());

        settings.findViewById(R.id.alerts).performClick();
        assertFalse(com.ralrotor.firemarshal.PreferencesManager.getInstance(settings).areAlertsEnabled());

        // Auto-launch needs Bluetooth, location on (both are), location permission and a magnetometer.
        SwitchCompat autoLaunch = settings.findViewById(R.id.auto_launch_switch);
        settings.findViewById(R.id.auto_launch).performClick();
        assertFalse(autoLaunch.isChecked());
        assertEquals("Auto Launch requires you to grant Location Permission and have a magnetometer.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(settings.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        settings.findViewById(R.id.auto_launch).performClick();
        assertTrue(autoLaunch.isChecked());
        assertTrue(PreferencesManager.getInstance(settings).isAutoLaunchEnabled());
    }
}
