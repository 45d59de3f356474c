package com.ralrotor.app.autolaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.WindowManager;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.activity.VideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.host.Radios;
import stubs.host.TestPhone;

/** Job 22: the video opens by itself when the phone is put on the car mount near the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class AutoLaunchTest {

    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    @Test
    public void bootMonitorsTheHubRegionAndTheMountLaunchesTheVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboarded();
        PreferencesManager.getInstance(phone.app).setAutoLaunchEnabled(true);
        PreferencesManager.getInstance(phone.app).setLastMagneticStateChangeTime(0);  // off the mount for long
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        shadowOf(sensors).addSensor(magnet);
        MagnetManager magnetManager = MagnetManager.getSharedInstance(phone.app);

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue("hub region entered", phone.runUntil(() -> shadowOf(sensors).hasListener(magnetManager), 15000));
        TestPhone.hub.stop();
        assertTrue("hub region left", phone.runUntil(() -> !shadowOf(sensors).hasListener(magnetManager), 30000));
        TestPhone.hub.start();
        assertTrue("hub region entered again", phone.runUntil(() -> shadowOf(sensors).hasListener(magnetManager), 15000));

        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setValues(new float[] {0, 300, -300}).build());
        }
        assertTrue("video opened", phone.runUntil(() -> phone.top() instanceof VideoActivity, 15000));
        int flags = phone.top().getWindow().getAttributes().flags;
        int lockScreen = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(lockScreen, flags & lockScreen);
    }
}
