package com.ralrotor.app.autolaunch;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 22: the video opens by itself when the phone is put on the car mount near the hub. */
@RunWith(Phone.Runner.class)
public class AutoLaunchTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void bootMonitorsTheHubRegionAndTheMountLaunchesTheVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        PreferencesManager.getInstance(phone.app).setAutoLaunchEnabled(true);
        PreferencesManager.getInstance(phone.app).setLastMagneticStateChangeTime(0);  // off the mount for long
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        shadowOf(sensors).addSensor(magnet);
        MagnetManager magnetManager = MagnetManager.getSharedInstance(phone.app);

        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        phone.until("hub region entered", 15, () -> shadowOf(sensors).hasListener(magnetManager));
        TestPhone.hub.stop();
        phone.until("hub region left", 30, () -> !shadowOf(sensors).hasListener(magnetManager));
        TestPhone.hub.start();
        phone.until("hub region entered again", 15, () -> shadowOf(sensors).hasListener(magnetManager));

        for (int i = 0; i < 10; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnet).setValues(new float[] {0, 300, -300}).build());
        }
        phone.until("video opened", 15, () -> phone.top() instanceof VideoActivity);
        int flags = phone.top().getWindow().getAttributes().flags;
        int lockScreen = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(lockScreen, flags & lockScreen);
    }
}
