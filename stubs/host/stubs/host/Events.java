/*
 * Stand-in for the phone's system events and sensors (the host's part; see Phone): what the system
 * does when the phone boots, is plugged in, has a radio switched, has its quick-settings tile tapped,
 * gets a link from another app, or is locked, all through the manifest's receivers, services and
 * activities. The phone also has what the app checks for: a magnetometer and a proximity sensor
 * (their features and sensors; each listener gets a reading every 50 ms, on the car's magnetic mount
 * or off it), Google Play services present and current (Play, a shadow of GoogleApiAvailability),
 * and location on, its GPS reporting every second the place host.location (LAT,LON; default
 * 37.7749,-122.4194) at the speed host.speed (km/h; default 0). Commands (Phone hands them on):
 *   boot                  the phone restarts (Phone ends the app's process), then BOOT_COMPLETED to the manifest's receivers
 *   power on|off          plugged in or out: the battery's sticky state, ACTION_POWER_CONNECTED / _DISCONNECTED
 *   bluetooth on|off      the adapter (off ends its scans) and its STATE_CHANGED broadcast
 *   wifi on|off           WifiManager.setWifiEnabled as the system's switch (Radios: the state broadcast)
 *   wifi home on|off      the phone's home Wi-Fi (internet, unmetered) in range or not (Radios)
 *   tile                  starts the manifest's quick-settings tile service and clicks it
 *   open <url>            another app's VIEW / BROWSABLE intent, resolved through the manifest
 *   lock | unlock         the screen locked with a secure lock (SCREEN_OFF), unlocked (USER_PRESENT)
 *   mount | unmount       the phone put on the car's magnetic mount, taken off it
 * WebView pages: page() is the text of the page a WebView holds (its HTML data or its URL's).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.service.quicksettings.TileService;
import android.text.Html;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowWebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class Events {
  static Application app;
  static Sensor magnet, proximity;
  static boolean mounted, locked;
  private static long lastReading, lastFix;

  /** The sensors, Play services and location the phone has. Runs on the main thread after Radios.install. */
  static void install(Application application) {
    app = application;
    SensorManager sensors = app.getSystemService(SensorManager.class);
    shadowOf(sensors).addSensor(magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED));
    shadowOf(sensors).addSensor(proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
    shadowOf(proximity).setMaximumRange(5);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY, true);
    shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
    Radios.log("sensors: magnetometer and proximity, off the mount; Play services current; location at %s, %s km/h",
        System.getProperty("host.location", "37.7749,-122.4194"), System.getProperty("host.speed", "0"));
  }

  /** Sensor readings to their listeners every 50 ms, a GPS fix every second. */
  static void tick() {
    if (app == null) return;  // not installed (a test's phone)
    long now = SystemClock.uptimeMillis();
    SensorManager sensors = app.getSystemService(SensorManager.class);
    if (now - lastReading >= 50) {
      lastReading = now;
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet)
          .setValues(mounted ? new float[] {10, 300, -320} : new float[] {20, -30, 40}).setTimestamp(now * 1_000_000).build(), magnet);
      shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
          .setValues(new float[] {mounted ? 0 : 5}).setTimestamp(now * 1_000_000).build(), proximity);
    }
    if (now - lastFix >= 1000) {
      lastFix = now;
      String[] at = System.getProperty("host.location", "37.7749,-122.4194").split(",");
      Location fix = new Location(LocationManager.GPS_PROVIDER);
      fix.setLatitude(Double.parseDouble(at[0].trim()));
      fix.setLongitude(Double.parseDouble(at[1].trim()));
      fix.setAccuracy(5);
      fix.setSpeed(Float.parseFloat(System.getProperty("host.speed", "0")) / 3.6f);
      fix.setTime(System.currentTimeMillis());
      fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }
  }

  static void command(String[] w) throws Exception {
    boolean on = w.length > 1 && "on".equals(w[1]);
    switch (w[0]) {
      case "boot":
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        break;
      case "power":
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_USB : 0)
            .putExtra(BatteryManager.EXTRA_STATUS, on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(on ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        break;
      case "bluetooth": {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
          if (!on) adapter.getBluetoothLeScanner().stopScan(scan.scanCallback());
        }
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
            .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        break;
      }
      case "wifi":
        if (w.length > 1 && "home".equals(w[1])) {
          ((Radios.Wifi) shadowOf(app.getSystemService(WifiManager.class))).home(w.length > 2 && "on".equals(w[2].trim()));
        } else {
          app.getSystemService(WifiManager.class).setWifiEnabled(on);
        }
        break;
      case "tile": {
        List<ResolveInfo> tiles = app.getPackageManager().queryIntentServices(
            new Intent(TileService.ACTION_QS_TILE).setPackage(app.getPackageName()), 0);
        if (tiles.isEmpty()) throw new IllegalStateException("the app has no quick-settings tile");
        @SuppressWarnings("unchecked")
        Class<? extends Service> c = (Class<? extends Service>) Class.forName(tiles.get(0).serviceInfo.name);
        ServiceController<? extends Service> s = Robolectric.buildService(c, new Intent(TileService.ACTION_QS_TILE)).create();
        TileService tile = (TileService) s.get();
        ((ShadowTileService) Shadow.extract(tile)).setLocked(locked);
        tile.onClick();  // the service stays up, as the system keeps a tile bound (Robolectric's TileService cannot be destroyed)
        Radios.log("the user tapped the tile %s", c.getSimpleName());
        break;
      }
      case "open": {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(w[1])).addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (app.getPackageManager().resolveActivity(view, 0) == null) {
          Radios.log("no activity of the app opens %s (a browser would)", w[1]);
        } else {
          app.startActivity(view);
        }
        break;
      }
      case "lock":
      case "unlock": {
        locked = "lock".equals(w[0]);
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setKeyguardLocked(locked);
        shadowOf(keyguard).setIsDeviceLocked(locked);
        app.sendBroadcast(new Intent(locked ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_USER_PRESENT));
        Radios.log(locked ? "the screen is locked (secure lock)" : "the user unlocked the phone");
        break;
      }
      case "mount":
      case "unmount":
        mounted = "mount".equals(w[0]);
        Radios.log(mounted ? "the phone is on the car's magnetic mount" : "the phone is off the mount");
        break;
      default:
        throw new IllegalArgumentException(w[0]);
    }
  }

  /** The text of the page a WebView holds: its HTML data, else what its URL serves. */
  static String page(WebView web) {
    ShadowWebView shadow = shadowOf(web);
    String html = shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : null;
    if (html == null && shadow.getLastLoadedUrl() != null) {
      try {
        URLConnection c = new URL(shadow.getLastLoadedUrl()).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(3000);
        try (InputStream in = c.getInputStream()) {
          html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
      } catch (Exception e) {
        return "[web page " + shadow.getLastLoadedUrl() + ": " + e + "]";
      }
    }
    return html == null ? "[web page: blank]" : "[web page] " + Html.fromHtml(html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1>", ""), Html.FROM_HTML_MODE_COMPACT).toString().replaceAll("\\s+", " ").trim();
  }

  /** Google Play services as a phone has them: present and current (missing with host.play=missing). */
  @Implements(GoogleApiAvailability.class)
  public static class Play {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      return "missing".equals(System.getProperty("host.play")) ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
      return isGooglePlayServicesAvailable(context);
    }
  }
}
