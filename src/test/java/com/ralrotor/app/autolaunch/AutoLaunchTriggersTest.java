/*
 * Runs one simulated phone through boot, process death, a wake-up alarm, Bluetooth off and on, and
 * power on and off. At each step it watches three signals to see monitoring start, stop or change
 * speed: the active BLE scans, whether MagnetManager is registered as a sensor listener, and the
 * app's pending wake-up alarm. Two helpers read these signals through Robolectric shadows. The
 * magnetometer's stop condition keeps state in a shared timestamp, which the test resets just
 * before it waits on that condition.
 */
package com.ralrotor.app.autolaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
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

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Auto-launch's other triggers: the wake-up alarm, Bluetooth off and on, power connected and disconnected. */
@RunWith(Phone.Runner.class)
public class AutoLaunchTriggersTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    /**
     * Active LE scans on the default adapter; the test reads a size of one as monitoring running
     * and an empty list as stopped.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /** The app's pending wake-up alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm wakeUp(TestPhone phone) {
        // Matches alarms by the intent's action; an alarm set to Long.MAX_VALUE is skipped, so a
        // wake-up pushed that far out counts as absent.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(phone.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (StartupBroadcastReceiver.ACTION_WAKE_UP.equals(shadowOf(a.operation).getSavedIntent().getAction())
                    && a.triggerAtTime < Long.MAX_VALUE) return a;
        }
        return null;
    }

    @Test
    public void alarmBluetoothAndPowerDriveTheMonitoring() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        PreferencesManager.getInstance(phone.app).setAutoLaunchEnabled(true);  // the user's setting
        DeveloperPreferenceManager dev = DeveloperPreferenceManager.getInstance(phone.app);
        dev.setFastBleScan(true);
        dev.setPowerConnectAutoLaunchEnabled(true);
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);  // allowed at onboarding
        SensorManager sensors = phone.app.getSystemService(SensorManager.class);
        TestPhone.Condition magnet = () -> shadowOf(sensors).hasListener(MagnetManager.getSharedInstance(phone.app));
        long[] heard = {0};  // the magnetometer pauses 2 or 5 s between readings while it runs
        // While the listener is registered, this stamps heard with the current time. Once the
        // listener is gone, the condition holds only after more than 6e9 ns (6 s) with no
        // registration, longer than the 5 s pause between readings, so a pause is not mistaken for
        // a stop.
        TestPhone.Condition magnetStopped = () -> magnet.holds() ? (heard[0] = System.nanoTime()) < 0 : System.nanoTime() - heard[0] > 6e9;

        // boot's monitoring arms the wake-up alarm, 5 minutes out; with the process gone, the alarm starts it again
        phone.command("boot");
        phone.until("scanning", 10, () -> scans().size() == 1);
        long due = wakeUp(phone).triggerAtTime;
        // (due − now) / 1000 gives seconds; 300 ± 5 means about 5 minutes.
        assertEquals(300, (due - SystemClock.elapsedRealtime()) / 1000, 5);
        phone.kill();
        // The sleep command that follows lets the alarm's due time pass with no process running.
        phone.until("the scan gone with the process", 5, () -> scans().isEmpty());
        phone.command("sleep 5.5");
        phone.until("scanning again", 10, () -> scans().size() == 1);
        // A restart by the alarm scans in low-power mode; low-latency scanning appears only with
        // power connected, further down.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans().get(0).scanSettings().getScanMode());
        // Compares the new due time with the old one, so 300 means it was re-armed 5 minutes after
        // the time it fired.
        assertEquals("armed again, 5 minutes after it fired", 300, (wakeUp(phone).triggerAtTime - due) / 1000, 5);
        phone.until("hub seen", 10, magnet);
        phone.command("bluetooth off");
        // Restarts the 6 s clock now. heard starts at 0, so without this the stop condition could
        // pass at once.
        heard[0] = System.nanoTime();
        phone.until("magnet stopped", 15, magnetStopped);
        assertTrue("scan stopped", scans().isEmpty());
        assertNull("the wake-up alarm put off for good", wakeUp(phone));

        // plugged in: the magnetometer runs once the hub's Wi-Fi is in a scan, and BLE scans fast
        phone.command("power on");
        // Bluetooth is still off here, so the magnetometer starts from power alone.
        phone.until("magnet on power", 10, magnet);
        phone.command("bluetooth on");
        phone.until("fast scan", 10, () -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY);
        // Bluetooth stays on, so only the scan mode should change, back to low power.
        phone.command("power off");
        phone.until("slow scan", 10, () -> scans().size() == 1
                && scans().get(0).scanSettings().getScanMode() == ScanSettings.SCAN_MODE_LOW_POWER);
    }
}
