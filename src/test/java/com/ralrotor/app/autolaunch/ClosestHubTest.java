package com.ralrotor.app.autolaunch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.PreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 23: with the developer's auto-connect-closest on, the hub in range becomes the primary hub. */
@RunWith(Phone.Runner.class)
public class ClosestHubTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void bluetoothOnSwitchesToTheHubInRange() throws Exception {
        TestPhone phone = new TestPhone();
        phone.addHub("C0:EE:00:00:00:01", "far-away-hub", "HUB-FAR", "farpassword");
        phone.addHub(TestPhone.hubMac(), TestPhone.hub.beaconUuid, TestPhone.hub.ssid, TestPhone.hub.password);
        DeveloperPreferenceManager.getInstance(phone.app).setAutoConnectClosest(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferencesManager prefs = PreferencesManager.getInstance(phone.app);

        phone.bluetooth(true);
        phone.until(15, () -> TestPhone.hub.beaconUuid.equals(prefs.getPrimaryHubBeaconUuid()));
    }
}
