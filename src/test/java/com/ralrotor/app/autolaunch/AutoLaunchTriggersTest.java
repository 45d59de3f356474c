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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 22's other triggers: the wake-up alarm, Bluetooth off and on, power connected and disconnected. */
@RunWith(Phone.Runner.class)
public class AutoLaunchTriggersTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    @Test
    public void alarmBluetoothAndPowerDriveTheMonitoring() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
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
        phone.until("scanning", 10, () -> scans().size() == 1);
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).scanSettings().getScanMode());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(phone.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(StartupBroadcastReceiver.ACTION_WAKE_UP, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(300, (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000, 5);
        phone.until("hub seen", 10, () -> shadowOf(sensors).hasListener(magnetManager));
        phone.bluetooth(false);
        phone.until("magnet stopped", 5, () -> !shadowOf(sensors).hasListener(magnetManager));
        assertTrue("scan stopped", scans().isEmpty());

        // plugged in: the magnetometer runs once the hub's Wi-Fi is in a scan, and BLE scans fast
        phone.power(true);
        phone.until("magnet on power", 10, () -> shadowOf(sensors).hasListener(magnetManager));
        phone.bluetooth(true);
        phone.until("fast scan", 10, () -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY);
        phone.power(false);
        phone.until("slow scan", 10, () -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_POWER);
    }
}
