package com.ralrotor.app.autolaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.activity.VideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The video opens by itself when the phone is put on the car mount near the hub. */
@RunWith(Phone.Runner.class)
public class AutoLaunchTest {

    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void bootMonitorsTheHubRegionAndTheMountLaunchesTheVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        PreferencesManager.getInstance(phone.app).setAutoLaunchEnabled(true);  // the user's setting
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);  // allowed at onboarding
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        TestPhone.Condition magnet = () -> shadowOf(sensors).hasListener(MagnetManager.getSharedInstance(phone.app));

        phone.command("boot");
        PreferencesManager prefs = PreferencesManager.getInstance(phone.app);
        phone.until("hub region entered", 15, magnet);
        // no change off the mount on record yet: a mount is only noted, then the removal
        phone.command("mount");
        phone.until("on the mount noted", 15, prefs::wasLastOnMagnet);
        assertFalse("no launch over the lock screen", LockScreenWindowManager.doesRequireLockScreenAbility());  // set as a launch starts
        assertNull(phone.top());
        phone.command("unmount");
        phone.until("off the mount noted", 15, () -> !prefs.wasLastOnMagnet());

        TestPhone.hub.stop();
        long[] heard = {System.nanoTime()};  // the magnetometer pauses 2 or 5 s between readings while in the region
        phone.until("hub region left", 30, () -> magnet.holds() ? (heard[0] = System.nanoTime()) < 0 : System.nanoTime() - heard[0] > 6e9);
        phone.until("10 s off the mount", 15, () -> System.currentTimeMillis() >= prefs.getLastMagnetStateChangeTime() + 10_000);
        TestPhone.hub.start();
        phone.until("hub region entered again", 15, magnet);

        phone.command("mount");
        phone.until("video opened", 15, () -> phone.top() instanceof VideoActivity);
        int flags = phone.top().getWindow().getAttributes().flags;
        int lockScreen = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(lockScreen, flags & lockScreen);
    }
}
