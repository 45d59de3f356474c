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
import stubs.hub.HubStub;

/**
 * With the developer's "connect to the closest hub" on and two stored hubs in range, the
 * one with the stronger Bluetooth signal becomes the primary hub, and it follows the signals.
 */
@RunWith(Phone.Runner.class)
public class ClosestHubTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void theStrongerHubBecomesThePrimary() throws Exception {
        TestPhone phone = new TestPhone();
        HubStub near = TestPhone.hub, other = TestPhone.secondHub();
        phone.addHub(TestPhone.mac(other), other.beaconUuid, other.ssid, other.password);  // the primary hub so far
        phone.addHub(TestPhone.mac(near), near.beaconUuid, near.ssid, near.password);
        DeveloperPreferenceManager.getInstance(phone.app).setAutoConnectClosest(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferencesManager prefs = PreferencesManager.getInstance(phone.app);

        phone.command("hub 2 back");
        phone.command("hub rssi -45");
        phone.command("hub 2 rssi -85");
        phone.command("bluetooth on");
        phone.until("the first hub primary", 20, () -> near.beaconUuid.equals(prefs.getPrimaryHubBeaconUuid()));

        phone.command("hub rssi -90");
        phone.command("hub 2 rssi -50");
        phone.until("the second hub primary", 20, () -> other.beaconUuid.equals(prefs.getPrimaryHubBeaconUuid()));
    }
}
