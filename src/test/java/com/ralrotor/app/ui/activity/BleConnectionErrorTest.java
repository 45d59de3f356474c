/*
 * Runs first-time onboarding for a hub that is not yet configured and whose Bluetooth connections
 * fail, and checks that the Bluetooth error screen still leads through a Wi-Fi name and passcode
 * screen to the video activity. The class setup sets system properties around TestPhone.standIns,
 * and the test then walks the screens in order. Each onScreen call names the fragment expected on
 * top and the command to run on it, and until polls a condition with a limit.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.TestPhone.hub;

import android.app.Application;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.ble_error.BleConnectionErrorFragment;
import com.ralrotor.app.ui.fragment.ble_error.EnterSsidPasswordFragment;
import com.ralrotor.app.ui.fragment.intro.InstallDeviceFragment;
import com.ralrotor.app.ui.fragment.intro.WelcomeFragment;
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment;
import com.ralrotor.app.ui.fragment.ota.ConclusionFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** A new hub that Bluetooth cannot reach is joined by its Wi-Fi name and passcode, and onboarding completes. */
@RunWith(Phone.Runner.class)
public class BleConnectionErrorTest {
    @BeforeClass
    public static void standIns() throws Exception {
        // Set before standIns runs, while hub.ble.port is set only after it, so the hub this class
        // starts with is the unconfigured one.
        System.setProperty("hub.configured", "false");
        TestPhone.standIns();
        System.setProperty("hub.ble.port", "1");  // the phone's GATT connections find no hub
    }

    @Test
    public void bluetoothFailureIsRecoveredOverWifi() throws Exception {
        // Kept to read PreferencesManager at the end, after the app has run onboarding.
        Application app = RuntimeEnvironment.getApplication();
        TestPhone phone = new TestPhone();
        phone.launch();
        phone.onScreen(WelcomeFragment.class, "tap btn_next");
        phone.onScreen(WifiBtInfoFragment.class, "tap btn_next");
        phone.onScreen(InstallDeviceFragment.class, "tap intro_ok_button");
        // The Bluetooth error screen must come straight after the install step, which proves the
        // GATT failure was noticed.
        phone.onScreen(BleConnectionErrorFragment.class, "tap btn_next");
        // Only the passcode is typed; the SSID field is expected to be filled already and is
        // checked next.
        phone.onScreen(EnterSsidPasswordFragment.class, "type input_passcode " + hub.password);
        // the Wi-Fi name is the one found by the hub's Bluetooth name
        assertEquals(hub.ssid, ((TextView) phone.top().findViewById(R.id.input_ssid)).getText().toString());
        phone.onScreen(EnterSsidPasswordFragment.class, "tap btn_next");
        phone.onScreen(ConclusionFragment.class, "tap btn_next");
        // Onboarding counts as finished only once VideoActivity is the top activity, not when the
        // conclusion screen's button is tapped.
        phone.until(10, () -> phone.top() instanceof VideoActivity);
        // The completion flag must be saved in preferences, so a later launch skips onboarding.
        assertTrue(PreferencesManager.getInstance(app).didCompleteOnboarding());
    }
}
