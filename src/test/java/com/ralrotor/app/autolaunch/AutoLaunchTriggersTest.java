package com.ralrotor.app.autolaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import stubs.host.TestPhone;

/** Job 22's other triggers: the wake-up alarm, Bluetooth off and on, power connected and disconnected. */
@RunWith(RobolectricTestRunner.class)
public class AutoLaunchTriggersTest {

    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void alarmBluetoothAndPowerDriveTheMonitoring() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboarded();
        PreferencesManager.getInstance(phone.app).setAutoLaunchEnabled(true);
        DeveloperPreferenceManager dev = DeveloperPreferenceManager.getInstance(phone.app);
        dev.setFastBleScan(true);
        dev.setPowerConnectAutoLaunchEnabled(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
        MagnetManager magnetManager = MagnetManager.getSharedInstance(phone.app);

        // the wake-up alarm an earlier run armed; monitoring arms it again, 5 minutes out
        phone.app.sendBroadcast(new Intent(StartupBroadcastReceiver.ACTION_WAKE_UP));
        assertTrue("scanning", phone.runUntil(() -> scans().size() == 1, 10000));
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).scanSettings().getScanMode());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(phone.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(StartupBroadcastReceiver.ACTION_WAKE_UP, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(300, (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000, 5);
        assertTrue("hub seen", phone.runUntil(() -> shadowOf(sensors).hasListener(magnetManager), 10000));
        phone.bluetooth(false);
        assertTrue("magnet stopped", phone.runUntil(() -> !shadowOf(sensors).hasListener(magnetManager), 5000));
        assertTrue("scan stopped", scans().isEmpty());

        // plugged in: the magnetometer runs once the hub's Wi-Fi is in a scan, and BLE scans fast
        phone.power(true);
        assertTrue("magnet on power", phone.runUntil(() -> shadowOf(sensors).hasListener(magnetManager), 10000));
        phone.bluetooth(true);
        assertTrue("fast scan", phone.runUntil(() -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY, 10000));
        phone.power(false);
        assertTrue("slow scan", phone.runUntil(() -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_POWER, 10000));
    }
}
