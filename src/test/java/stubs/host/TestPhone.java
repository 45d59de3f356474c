package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;

import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.db.DatabaseManager;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import stubs.hub.HubStub;

/**
 * Test helper: the stand-in phone (Phone, Radios) run from a test under the app's Application, with
 * the hub stand-in on a loopback address of its own. Call startHub() from @BeforeClass (before the
 * Application reads hub.host).
 */
public final class TestPhone {
  public static HubStub hub;
  public final Phone phone = new Phone();
  public final Application app = RuntimeEnvironment.getApplication();

  public static HubStub startHub() throws Exception {
    long pid = ProcessHandle.current().pid();  // an address of its own: test runs in parallel share the ports
    System.setProperty("hub.address", "127.0." + (pid / 200 % 200 + 1) + "." + (pid % 200 + 2));
    System.setProperty("hub.host", System.getProperty("hub.address"));
    System.setProperty("robolectric.bindRealServices", "true");
    hub = new HubStub();
    hub.start();
    return hub;
  }

  /** The phone with its radios on and the hub stand-in in range. */
  public TestPhone() {
    phone.app = app;
    Radios.install(app);
  }

  /** Plugs the phone in or out: the sticky battery state and the broadcast a phone sends. */
  public void power(boolean plugged) {
    app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
        .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_USB : 0)
        .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
    app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
  }

  /** Turns Bluetooth on or off: the adapter (off ends its scans) and the broadcast a phone sends. */
  public void bluetooth(boolean on) {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
      if (!on) adapter.getBluetoothLeScanner().stopScan(scan.scanCallback());
    }
    shadowOf(adapter).setEnabled(on);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
  }

  /** The BLE address the hub stand-in advertises from. */
  public static String hubMac() {
    return Radios.mac;
  }

  /** Stores a hub as onboarding does; the first one becomes the primary hub. */
  public void addHub(String mac, String beaconUuid, String ssid, String password) {
    DatabaseManager.getHubDao(app).addHub(mac, beaconUuid, ssid, password).toBlocking().first();
    PreferencesManager prefs = PreferencesManager.getInstance(app);
    if (prefs.getPrimaryHubBeaconUuid() == null) prefs.setPrimaryHubBeaconUuid(beaconUuid);
  }

  /** The stand-in hub stored as the primary hub of an onboarded app. */
  public void onboarded() {
    addHub(hubMac(), hub.beaconUuid, hub.ssid, hub.password);
    PreferencesManager.getInstance(app).setHubSerialNumber(hub.serial);
    com.ralrotor.app.PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);
  }

  public Activity top() {
    return phone.stack.isEmpty() ? null : phone.stack.get(phone.stack.size() - 1).activity();
  }

  public void run(long ms) throws InterruptedException {
    phone.run(ms);
  }

  /** Lets the phone run until the condition holds; false after timeoutMs. */
  public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
    for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); phone.run(50)) {
      if (System.currentTimeMillis() > end) return false;
    }
    return true;
  }
}
