package com.ralrotor.app.ui.activity;

import static com.ralrotor.app.ui.activity.StandIns.hub;
import static com.ralrotor.app.ui.activity.StandIns.on;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubs.host.Handset;
import stubs.host.Radios;

/** Job 3: a new hub that Bluetooth cannot reach is joined by its Wi-Fi name and passcode, and onboarding completes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Radios.Wifi.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class BleConnectionErrorTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.configured", "false");
        StandIns.start();
        System.setProperty("hub.ble.port", "1");  // the phone's GATT connections find no hub
    }

    @Test
    public void bluetoothFailureIsRecoveredOverWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handset phone = new Handset();
        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        on(phone, WelcomeFragment.class, "tap btn_next");
        on(phone, WifiBtInfoFragment.class, "tap btn_next");
        on(phone, InstallDeviceFragment.class, "tap intro_ok_button");
        on(phone, BleConnectionErrorFragment.class, "tap btn_next");
        on(phone, EnterSsidPasswordFragment.class, "type input_passcode " + hub.password);
        // the Wi-Fi name is the one found by the hub's Bluetooth name
        assertEquals(hub.ssid, ((TextView) phone.top().findViewById(R.id.input_ssid)).getText().toString());
        on(phone, EnterSsidPasswordFragment.class, "tap btn_next");
        on(phone, ConclusionFragment.class, "tap btn_next");
        assertTrue(phone.await(10, () -> phone.top() instanceof VideoActivity));
        assertTrue(PreferencesManager.getInstance(app).didCompleteOnboarding());
    }
}
