package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.infod.HubInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import java.io.File;
import java.time.Duration;

import javax.net.ssl.HttpsURLConnection;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.hub.HubStub;
import stubs.web.WebStub;

/**
 * Test rig for job tests: the hub and web stand-ins on this machine with the app's settings
 * pointed at them, the phone's radios (Radios) with the hub in range, a hub already onboarded
 * the way the app stores one, and a clock that runs the main looper while background work goes on.
 */
public final class Rig {
  public static HubStub hub;
  public static WebStub web;

  private Rig() {}

  /**
   * Starts the hub stand-in (settings as system properties, set before) and points hub.host at it.
   * Without a hub.address setting it takes the first loopback address 127.0.0.N whose hub ports
   * are free, so test JVMs running side by side each have their own hub.
   */
  public static HubStub hub() throws Exception {
    boolean pick = System.getProperty("hub.address") == null;
    for (int n = 2; ; n++) {
      if (pick) System.setProperty("hub.address", "127.0.0." + n);
      hub = new HubStub();
      try {
        hub.start();
        break;
      } catch (Exception e) {
        if (!pick || n == 250) throw e;
        try {
          hub.stop();  // the ports it bound before the one in use
        } catch (RuntimeException ignored) {
        }
      }
    }
    System.setProperty("hub.host", hub.address);
    return hub;
  }

  /** Starts the web stand-in with its data in dir and points the URL store and the internet check at it. */
  public static WebStub web(File dir) throws Exception {
    web = WebStub.start("localhost", 0, dir);
    System.setProperty("ralrotor.urlstore", web.getBaseUrl());
    System.setProperty("ralrotor.connectivitycheck", web.getBaseUrl() + "/generate_204");
    HttpsURLConnection.setDefaultSSLSocketFactory(WebStub.sslContext().getSocketFactory());
    return web;
  }

  /**
   * Radios on, then the hub joined over Wi-Fi by HubManager and made primary, onboarding done, and
   * its hub and RSM serials read (as the first video stream does).
   */
  public static HubManager.Hub onboard() {
    Application app = RuntimeEnvironment.getApplication();
    Radios.install(app);
    HubManager manager = HubManager.getSharedInstance(app);
    manager.start();
    HubManager.Hub[] found = new HubManager.Hub[1];
    manager.connectToHubWiFi(Radios.hub.ssid, Radios.hub.password, Radios.mac).subscribe(h -> found[0] = h);
    until(() -> found[0] != null, 20);
    manager.setPrimaryHub(found[0]);
    PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);
    found[0].getHubAndRsmInfo().subscribe(info -> {}, e -> {});
    until(() -> com.ralrotor.firemarshal.PreferencesManager.getInstance(app).getRsmSerialNumber() != null, 20);
    return found[0];
  }

  /**
   * Runs the main looper (ten times faster than real time, so long UI timers pass quickly) and the
   * radios until the condition holds; fails after timeoutS real seconds.
   */
  public static void until(Condition condition, int timeoutS) {
    long end = System.currentTimeMillis() + timeoutS * 1000L;
    while (!holds(condition)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutS + " s");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      if (Radios.app != null) Radios.tick();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  private static boolean holds(Condition condition) {
    try {
      return condition.holds();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Starts the service the app last asked the system for (a new instance) and returns it. */
  public static Service startedService() throws Exception {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    return Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
  }

  /** Fires the alarm of the GCM task with this tag and runs the service it starts until the task is done. */
  public static void runTask(String tag) throws Exception {
    ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (tag.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("tag"))) {
        alarms.fireAlarm(alarm);
        Service service = startedService();
        until(() -> shadowOf(service).isStoppedBySelf(), 30);
        return;
      }
    }
    throw new AssertionError("no alarm for " + tag);
  }

  /** What the hub stand-in's infod reports now. */
  public static HubInfo hubInfo() throws Exception {
    try (TSocket socket = new TSocket(hub.address, HubStub.INFOD, 2000)) {
      socket.open();
      return new Infod.Client(new TBinaryProtocol(socket)).getHubInfo();
    }
  }

  /** Taps the view showing this text (or its nearest clickable parent), as a user's finger would. */
  public static void tap(Activity activity, String text) {
    View v = find(activity.getWindow().getDecorView(), text);
    if (v == null) throw new AssertionError("nothing on the screen reads '" + text + "'");
    while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether a visible view of the activity shows this text. */
  public static boolean shows(Activity activity, String text) {
    return find(activity.getWindow().getDecorView(), text) != null;
  }

  /** Whether a visible view of the activity shows a text containing this one. */
  public static boolean showsPart(Activity activity, String part) {
    return find(activity.getWindow().getDecorView(), part, true) != null;
  }

  private static View find(View v, String text) {
    return find(v, text, false);
  }

  private static View find(View v, String text, boolean part) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView && (part ? ((TextView) v).getText().toString().contains(text)
        : text.contentEquals(((TextView) v).getText()))) return v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        View found = find(((ViewGroup) v).getChildAt(i), text, part);
        if (found != null) return found;
      }
    }
    return null;
  }
}
