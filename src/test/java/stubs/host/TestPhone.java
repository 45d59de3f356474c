package stubs.host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.activity.GeneralSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.activity.VideoActivity;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.infod.HubInfo;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;
import com.ralrotor.firemarshal.thrift.generated.video.FrameInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.robolectric.android.controller.ServiceController;

import stubs.hub.HubStub;
import stubs.web.WebStub;

/**
 * Test rig: the stand-in phone (Phone) run from a test. Test classes run with
 * {@code @RunWith(Phone.Runner.class)}, which gives them the phone's Robolectric settings, and call
 * {@link #standIns()} from {@code @BeforeClass} (hub settings, if any, as system properties before).
 * A new TestPhone is switched on (radios with the hub in range, GPU, the catch of the app's exit)
 * with no activity yet: {@link #launch()} taps the app's icon, {@link #launch(Intent)} starts an
 * activity as the system does. {@link #command(String)} is the start's commands (tap, type, back,
 * scroll, wait, sleep, show); {@link #until} lets the phone run until a condition holds; the phone
 * runs the activities and services the app starts and fires its alarms.
 */
public class TestPhone extends Phone {
  public static HubStub hub;
  public static WebStub web;
  /** The web stand-in's data folder: builds it serves in builds/, logs uploaded to it in logs/. */
  public static File webData;
  private static FileLock sink;

  /** Every activity the app asked for, its own and other apps' (which the phone only logs). */
  public final List<Intent> started = new ArrayList<>();

  /**
   * Starts the stand-ins as the start does (AppHost), before the app reads its settings: the hub on
   * the first loopback address 127.0.0.N (N from 2) free in this machine, unless hub.address is
   * set, so test JVMs side by side each have their own; the web stand-in with its data in a new
   * temporary folder. The hub's firmware update takes 100 ms a step and to reboot unless set: the app
   * leaves its update screen at the update's first step, before the hub has rebooted.
   */
  public static void standIns() throws Exception {
    System.setProperty("robolectric.bindRealServices", "true");
    for (String quick : new String[] {"hub.ota.step_ms", "hub.ota.reboot_ms"}) System.setProperty(quick, System.getProperty(quick, "100"));
    List<String> addresses = new ArrayList<>();
    if (System.getProperty("hub.address") == null) for (int n = 2; n < 250; n++) addresses.add("127.0.0." + n);
    hub = AppHost.startHub(addresses.toArray(new String[0]));
    webData = Files.createTempDirectory("webstub").toFile();
    web = AppHost.startWeb(webData);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  /** The phone, switched on, the app not yet on the screen. */
  public TestPhone() {
    on();
  }

  /** Starts an activity as the system or another app does. */
  public void launch(Intent intent) {
    start(intent, -1);
  }

  @Override
  void start(Intent intent, int requestCode) {
    started.add(intent);
    if (intent.getComponent() != null && intent.getComponent().getClassName().equals(VideoActivity.class.getName())) video();
    super.start(intent, requestCode);
  }

  /**
   * The phone's video sink has a fixed UDP port (9501), so one test JVM on this machine at a time
   * plays video: a lock taken before the video screen first starts, held until this JVM ends.
   */
  private static synchronized void video() {
    if (sink != null) return;
    try {
      sink = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "ralrotor-video-sink.lock"),
          StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The activity on top of the phone's back stack, null on the home screen. */
  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
  }

  /** The screen (fragment in the app's fragment container) the top activity shows, or null. */
  public Fragment screen() {
    Activity top = top();
    return top instanceof FragmentActivity
        ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
  }

  /** Waits (at most 90 s) for that screen and its entrance animations, then does the user's command there. */
  public void onScreen(Class<?> screen, String command) throws Exception {
    until(screen.getSimpleName() + " on the screen", 90, () -> screen.isInstance(screen()));
    command("wait 1.5");
    command(command);
  }

  /** Whether the screen of the top activity (its window or a dialog of it) shows a view with this text (the phone's find). */
  public boolean shows(String text) {
    try {
      find(text, false);
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** Whether the screen of the top activity (its window or a dialog of it) shows a text containing this one. */
  public boolean showsPart(String part) {
    for (View root : windows()) {
      List<View> views = new ArrayList<>();
      visible(root, views);
      for (View v : views) if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
    }
    return false;
  }

  /** Video on that video screen: its first usable frame has turned drawing on. */
  public static boolean playing(Activity video) {
    RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
    return surface.getRenderer().isDrawingEnabled();
  }

  /** The running instance of the app's service of that class, or null. */
  public <T extends Service> T service(Class<T> type) {
    for (ServiceController<? extends Service> s : services.values()) if (type.isInstance(s.get())) return type.cast(s.get());
    return null;
  }

  /** Lets the phone run until the condition holds; fails after that many seconds. */
  public void until(double seconds, Condition condition) throws Exception {
    until("condition", seconds, condition);
  }

  /** Lets the phone run until the condition holds; fails, naming what, after that many seconds. */
  public void until(String what, double seconds, Condition condition) throws Exception {
    long end = System.nanoTime() + (long) (seconds * 1e9);
    while (!condition.holds()) {
      if (System.nanoTime() > end) throw new AssertionError("timed out after " + seconds + " s waiting for " + what);
      run(20);
    }
  }

  /**
   * The app onboarded to the hub stand-in through its own managers: HubManager joins the hub's
   * Wi-Fi (the hand-entered path of onboarding) and makes it the primary hub, onboarding is marked
   * done, and the hub's and RSM's serials are read (as the first video stream does).
   */
  public HubManager.Hub onboard() throws Exception {
    HubManager manager = HubManager.getSharedInstance(app);
    manager.start();
    HubManager.Hub[] found = new HubManager.Hub[1];
    manager.connectToHubWiFi(hub.ssid, hub.password, Radios.mac).subscribe(h -> found[0] = h, Throwable::printStackTrace);
    until("the hub's Wi-Fi joined", 20, () -> found[0] != null);
    manager.setPrimaryHub(found[0]);
    com.ralrotor.app.PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);
    found[0].getHubAndRsmInfo().subscribe(info -> {}, e -> {});
    com.ralrotor.firemarshal.PreferencesManager prefs = com.ralrotor.firemarshal.PreferencesManager.getInstance(app);
    until("the hub's serials read", 20, () -> prefs.getRsmSerialNumber() != null);
    return found[0];
  }

  /**
   * The developer settings as a user reaches them: Settings, General, nine taps on the app's
   * version (the app unlocks them and restarts: its relaunch alarm brings it back), then Settings
   * again and Developer. Returns the developer settings' activity, on top. When they are unlocked
   * already (the app's preference set before), Settings, then Developer.
   */
  public DeveloperPreferenceActivity developerSettings() throws Exception {
    if (com.ralrotor.app.PreferencesManager.getInstance(app).getDevSettingsUnlocked()) {
      launch(new Intent(app, SettingsPreferenceActivity.class));
      command("tap developer");
      until("Developer settings", 10, () -> top() instanceof DeveloperPreferenceActivity);
      return (DeveloperPreferenceActivity) top();
    }
    launch(new Intent(app, SettingsPreferenceActivity.class));
    command("tap general");
    until("General settings", 10, () -> top() instanceof GeneralSettingsActivity);
    until("the app's version row", 10, () -> screen() != null && screen().getView() != null
        && screen().getView().findViewById(R.id.app_row) != null);
    for (int tap = 0; tap < 9; tap++) command("tap app_row");
    until("the app restarted", 30, () -> top() != null && !(top() instanceof GeneralSettingsActivity));
    launch(new Intent(app, SettingsPreferenceActivity.class));
    command("tap developer");
    until("Developer settings", 10, () -> top() instanceof DeveloperPreferenceActivity);
    return (DeveloperPreferenceActivity) top();
  }

  /** Stores another hub as onboarding does (the first one stored becomes the primary hub). */
  public void addHub(String mac, String beaconUuid, String ssid, String password) {
    DatabaseManager.getHubDao(app).addHub(mac, beaconUuid, ssid, password).toBlocking().first();
    com.ralrotor.firemarshal.PreferencesManager prefs = com.ralrotor.firemarshal.PreferencesManager.getInstance(app);
    if (prefs.getPrimaryHubBeaconUuid() == null) prefs.setPrimaryHubBeaconUuid(beaconUuid);
  }

  /** The BLE address the hub stand-in advertises from. */
  public static String hubMac() {
    return Radios.mac;
  }

  /** The other car's hub (settings hub2.*), out of range until the command "hub 2 back". */
  public static HubStub secondHub() {
    return Radios.second;
  }

  /** The BLE address that hub advertises from. */
  public static String mac(HubStub h) {
    return Radios.mac(h);
  }

  /** The video stream's configuration on the hub stand-in: what the app last set; null before any stream. */
  public static FrameInfo hubVideo() throws Exception {
    byte[] config = hub.videoConfig();
    if (config == null) return null;
    FrameInfo frame = new FrameInfo();
    new TDeserializer(new TBinaryProtocol.Factory()).deserialize(frame, config);
    return frame;
  }

  /** What the hub stand-in's infod reports now. */
  public static HubInfo hubInfo() throws Exception {
    return infod(Infod.Client::getHubInfo);
  }

  /** Asks the hub stand-in's infod over its port, as the app does (its Thrift types are the host's, not the sandbox's). */
  public static <T> T infod(Ask<T> ask) throws Exception {
    try (TSocket socket = new TSocket(hub.address, HubStub.INFOD, 2000)) {
      socket.open();
      return ask.of(new Infod.Client(new TBinaryProtocol(socket)));
    }
  }

  public interface Ask<T> {
    T of(Infod.Client infod) throws Exception;
  }

  /** One tap (taps = 1) or a double tap (2) on the upper middle of the view; down and up at one instant. */
  public void tap(View v, int taps) throws Exception {
    int[] at = new int[2];
    v.getLocationInWindow(at);
    float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 4f;
    long t = SystemClock.uptimeMillis();
    for (int i = 0; i < taps; i++) {
      long down = t + 100 * i;
      v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, down, MotionEvent.ACTION_DOWN, x, y, 0));
      v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
    run(500);
  }
}
