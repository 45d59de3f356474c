/*
 * Onboards a TestPhone to its hub, opens the settings root and checks the battery icon and the
 * car-data, alerts and auto-launch switches. Car data is confirmed through the hub's OBD interface
 * state. Alerts are confirmed through the firemarshal PreferencesManager rather than the app's.
 * Auto-launch is first refused for lack of location permission, then allowed once that permission
 * is granted.
 */
package com.ralrotor.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.TestPhone.hub;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The settings root in an app onboarded to the hub stand-in. */
@RunWith(Phone.Runner.class)
public class SettingsRootTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    private static int shownResource(ImageView view) {
        // Robolectric records the resource id a drawable was created from, which lets the test
        // tell which battery-level image is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settingsRootShowsTheBatteryAndTogglesAlertsAutoLaunchAndCarData() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch(new Intent(phone.app, SettingsPreferenceActivity.class));
        SettingsPreferenceActivity settings = (SettingsPreferenceActivity) phone.top();
        ImageView battery = settings.findViewById(R.id.battery_icon);
        phone.until(20, () -> shownResource(battery) == R.drawable.ic_set_battery_5);  // the hub's 80 %

        SwitchCompat carData = settings.findViewById(R.id.allow_acess_to_car_data_switch);
        // After onboarding, car-data access starts allowed.
        assertTrue(carData.isChecked());
        phone.command("tap allow_acess_to_car_data");
        // Each tap is confirmed on the hub, not just on the switch. Turning it off sets the OBD
        // interface to disabled, and turning it back on leaves any other state.
        phone.until(20, () -> "disabled".equals(hub.getOBDInterfaceState()));
        phone.command("tap allow_acess_to_car_data");
        phone.until(20, () -> !"disabled".equals(hub.getOBDInterfaceState()));
        assertTrue(PreferencesManager.getInstance(settings).getAllowAccessToCarData());

        phone.command("tap alerts");
        // Alerts live in the firemarshal library's own PreferencesManager, not the app's class of
        // the same name; one tap turns them off.
        assertFalse(com.ralrotor.firemarshal.PreferencesManager.getInstance(settings).areAlertsEnabled());

        // Auto-launch needs Bluetooth, location on, a magnetometer (the phone has them) and location permission.
        SwitchCompat autoLaunch = settings.findViewById(R.id.auto_launch_switch);
        phone.command("tap auto_launch");
        assertFalse(autoLaunch.isChecked());
        assertEquals("Auto Launch requires you to grant Location Permission.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissing the refusal dialog clears the screen for the second tap.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Granting the one missing requirement makes the same tap succeed and the preference
        // stick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.command("tap auto_launch");
        assertTrue(autoLaunch.isChecked());
        assertTrue(PreferencesManager.getInstance(settings).isAutoLaunchEnabled());
    }
}
