/*
 * Stand-in for the phone that hosts the app: the Robolectric run that AppHost starts (a JUnit
 * class named without "Test", so the test build skips it). It boots the app's Application (the one
 * the manifest names; android.app.Application while that class does not compile yet) and the
 * manifest's launcher activity on Android SDK 35 with native graphics, then acts as the phone's
 * system: keeps the main looper running in real time, starts the activities and services the app
 * asks for (activity results, singleTask / CLEAR_TOP / CLEAR_TASK, back stack, bound services are
 * Robolectric's real ones; an activity that a new one covers stops once the new one is resumed, its
 * first frame drawn, the main thread idle and the framework's activity-opening transition over),
 * answers permission requests as a user who allows them, shows toasts,
 * and runs the radios (Radios) and the graphics and video hardware (Gpu). It fires the app's
 * AlarmManager alarms when due (elapsed-time ones by SystemClock, wall-clock ones by the host's
 * clock plus the time slept), and finishAffinity ends the activities below too. The app's
 * System.exit ends the app's process, not the phone: its activities and services end, its
 * receivers registered at run time and its singletons (static fields of a class's own type in the
 * app's packages) are dropped, while its stored data and alarms stay; the next thing that starts it
 * (an alarm, the launcher) runs its Application's onCreate again first. Commands, one a line,
 * from the file host.script or standard input:
 *   tap <id-name or visible text>   touch the middle of that view (topmost window first)
 *   type <id-name> <text>           focus that text field and replace its text
 *   back                            press the back key
 *   scroll <visible text>           scroll the top window's lists until the view with that text is on the screen
 *   wait <seconds>                  let the phone run
 *   show                            print the visible texts (#id-name), a WebView's page text, and write target/host/screen-N.png
 *   sleep <minutes>                 the phone lies unused: screen off (the top activity stops), the
 *                                   clock jumps ahead at once, firing each alarm that falls due and
 *                                   letting its work run a second (or until the services it started
 *                                   have stopped), then the screen comes on again
 *   boot, power on|off, bluetooth on|off, wifi on|off, wifi home on|off, tile, open <url>, lock,
 *   unlock, mount, unmount
 *                                   the system's events, and the phone's sensors, Play services and
 *                                   location (Events)
 *   hub [2] away | back | rssi <dBm> | event <name> [key=value ...]
 *                                   the hub's world (Radios): the hub (or the second one) out of range
 *                                   and back, its signal strength, an event it fires with values
 * Blank lines and lines starting with # are skipped; the run ends at the end of the input.
 * The hub stand-in's classes (stubs.hub) are loaded outside Robolectric's sandbox, so the radios
 * reach the very hub AppHost started, to stop it, serve the second hub in its place and fire events.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.config.GlobalConfigProvider;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(Phone.Runner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi", shadows = {Radios.Wifi.class, Downloads.class, Gpu.class, Phone.Affinity.class, Events.Play.class})
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)  // the JDK's TLS, as the host's HTTPS to the web stand-in is set up with it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
  private static final String EOF = "\u0004";
  private static final long SETTLE_MS = 500;

  /**
   * Robolectric's runner, with android.app.Application while the manifest's Application class is
   * missing. Classes run with it (the tests too) get the phone's settings above (@Config, looper,
   * Conscrypt and graphics modes) unless they give their own.
   */
  public static class Runner extends RobolectricTestRunner {
    public Runner(Class<?> c) throws InitializationError {
      super(c, defaultInjector().bind(GlobalConfigProvider.class, Runner::config).bind(Properties.class, modes()).build());
    }

    /** The system properties, with the phone's modes as the defaults Robolectric reads (robolectric.looperMode, ...). */
    private static Properties modes() {
      Properties p = new Properties();
      p.putAll(System.getProperties());
      p.putIfAbsent("robolectric.looperMode", Phone.class.getAnnotation(LooperMode.class).value().name());
      p.putIfAbsent("robolectric.conscryptMode", Phone.class.getAnnotation(ConscryptMode.class).value().name());
      p.putIfAbsent("robolectric.graphicsMode", Phone.class.getAnnotation(GraphicsMode.class).value().name());
      return p;
    }

    /** The hub stand-ins' classes are the host's own (not the sandbox's), so the phone reaches the hub AppHost started. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
      return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubs.hub").build();
    }

    private static Config config() {
      Config.Builder config = Config.Builder.defaults().overlay(Phone.class.getAnnotation(Config.class));
      try (InputStream in = Runner.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
        Properties p = new Properties();
        p.load(in);
        String manifest = new String(Files.readAllBytes(Paths.get(p.getProperty("android_merged_manifest"))));
        Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        Matcher app = Pattern.compile("<application[^>]*android:name=\"([^\"]+)\"").matcher(manifest);
        if (pkg.find() && app.find()) {
          String name = app.group(1).startsWith(".") ? pkg.group(1) + app.group(1) : app.group(1);
          try {
            Class.forName(name, false, Runner.class.getClassLoader());
          } catch (ClassNotFoundException e) {
            Radios.log("%s is not built yet: the phone runs android.app.Application instead", name);
            config.setApplication(Application.class);
          }
        }
      } catch (IOException | RuntimeException e) {
        Radios.log("manifest not read (%s)", e);
      }
      return config.build();
    }
  }

  /** One activity on the back stack, with who asked for its result. */
  static final class Task {
    final ActivityController<? extends Activity> controller;
    final Activity caller;
    final int requestCode;
    boolean stopped;
    long drawn = -1;  // when its first frame was drawn (SystemClock.uptimeMillis)
    Task coveredBy;  // the new activity above it, once shown, stops it

    Task(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
      this.controller = controller;
      this.caller = caller;
      this.requestCode = requestCode;
    }

    Activity activity() {
      return controller.get();
    }
  }

  public Application app;
  final List<Task> stack = new ArrayList<>();
  final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  /** Every start of one of the app's services, in order (tests read it). */
  public final List<Intent> serviceStarted = new ArrayList<>();
  private int serviceStarts, toasts, screens;
  private final Set<Object> ownReceivers = Collections.newSetFromMap(new IdentityHashMap<>());
  private boolean alive;
  private volatile boolean exited;
  private long ahead;  // how far the phone's wall clock is ahead of the host's: the time slept
  private long transition = -1;  // the framework's activity-opening transition, in ms (read once)
  private final Set<ShadowActivity.PermissionsRequest> answered = Collections.newSetFromMap(new IdentityHashMap<>());
  private long last = System.nanoTime();

  @Test
  public void run() throws Exception {
    boot();
    try {
      commands();
    } finally {
      off();
    }
  }

  private void commands() throws Exception {
    BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    String script = System.getProperty("host.script");
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(script == null
          ? new InputStreamReader(System.in) : new FileReader(script))) {
        for (String line; (line = in.readLine()) != null; ) commands.add(line);
      } catch (IOException e) {
        Radios.log("cannot read commands: %s", e);
      }
      commands.add(EOF);
    }, "host commands");
    reader.setDaemon(true);
    reader.start();
    Radios.log("ready: tap <id|text>, type <id> <text>, back, wait <s>, show, sleep <min>; boot, power, bluetooth, wifi, tile, open, lock, unlock, mount, unmount");
    for (String line; !EOF.equals(line = commands.poll(10, TimeUnit.MILLISECONDS)); ) {
      if (line == null) {
        tick();
        continue;
      }
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (script != null) System.out.println("> " + line);
      try {
        command(line);
      } catch (RuntimeException e) {
        Radios.log("'%s' failed: %s", line, e);
        e.printStackTrace(System.out);
      }
    }
  }

  /** Switches the phone on and starts the app from its launcher icon. */
  public void boot() {
    on();
    launch();
  }

  /** Switches the phone on: its radios, GPU and the catch of the app's exit, under the app's running Application. */
  public void on() {
    app = RuntimeEnvironment.getApplication();
    alive = true;
    Radios.log("application %s started", app.getClass().getName());
    Radios.install(app);
    Events.install(app);
    Gpu.install();
    for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) ownReceivers.add(r.broadcastReceiver);  // the manifest's
    System.setSecurityManager(new Exits());
  }

  /** The user taps the app's icon. */
  public void launch() {
    process();
    start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
  }

  /** Switches the phone off: the app's activities and services end, and System.exit is the host's again. */
  public void off() {
    end();
    System.setSecurityManager(null);
    Radios.log("end of input: the phone is off");
  }

  /**
   * The app's process ends: its activities and services end (without results), what it started
   * and has not run yet is dropped, and so are its service bindings, its receivers registered at run time, its activity
   * callbacks and its singletons; its stored data and its alarms stay.
   */
  public void kill() {
    end();
    shadowOf(app).clearNextStartedActivities();
    while (shadowOf(app).getNextStartedService() != null || shadowOf(app).getNextStoppedService() != null) continue;
    for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
      if (!ownReceivers.contains(r.broadcastReceiver)) app.unregisterReceiver(r.broadcastReceiver);
    }
    for (ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) app.unbindService(c);  // its bindings end, and the services only they kept
    ReflectionHelpers.<List<?>>getField(app, "mActivityLifecycleCallbacks").clear();
    timber.log.Timber.uprootAll();  // the log library's trees, planted again by onCreate
    forgetSingletons();
    alive = false;
    Radios.log("the app's process ended: activities and services gone, stored data and alarms kept");
  }

  private void end() {
    while (!stack.isEmpty()) finish(top(), false);
    for (ServiceController<? extends Service> s : services.values()) s.destroy();
    services.clear();
  }

  /** A new process for the app if it has none: its Application (the same object) runs onCreate again. */
  private void process() {
    if (alive) return;
    alive = true;
    Radios.log("the app's process starts again: %s.onCreate", app.getClass().getSimpleName());
    app.onCreate();
  }

  /** Drops the app's singletons: static fields of a class's own type in the app's packages (its classes' folder). */
  private void forgetSingletons() {
    List<String> singletons = new ArrayList<>();
    String root = app.getPackageName().replaceAll("\\.[^.]+$", "").replace('.', '/');
    String self = app.getClass().getName().replace('.', '/') + ".class";
    String url = ClassLoader.getSystemResource(self).toString();
    try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(Paths.get(new java.net.URI(url.substring(0, url.length() - self.length()))))) {
      for (java.nio.file.Path f : (Iterable<java.nio.file.Path>) files::iterator) {
        String name = f.toString().replace(File.separatorChar, '/');
        int at = name.lastIndexOf("/" + root + "/");
        if (at < 0 || !name.endsWith(".class")) continue;
        name = name.substring(at + 1, name.length() - 6);
        if (!new String(Files.readAllBytes(f), java.nio.charset.StandardCharsets.ISO_8859_1).contains("L" + name + ";")) continue;
        Class<?> c = Class.forName(name.replace('/', '.'), false, getClass().getClassLoader());
        for (java.lang.reflect.Field field : c.getDeclaredFields()) {
          int m = field.getModifiers();
          if (field.getType() != c || !java.lang.reflect.Modifier.isStatic(m) || java.lang.reflect.Modifier.isFinal(m)) continue;
          field.setAccessible(true);
          field.set(null, null);
          singletons.add(c.getSimpleName());
        }
      }
    } catch (Exception | LinkageError e) {
      Radios.log("the app's singletons not all dropped: %s", e);
    }
    Radios.log("singletons dropped: %s", String.join(", ", singletons));
  }

  /** Catches the app's System.exit: it ends the app's process (kill), not the phone's (the host's JVM). */
  private final class Exits extends SecurityManager {
    @Override public void checkPermission(java.security.Permission p) {}

    @Override public void checkPermission(java.security.Permission p, Object context) {}

    @Override public void checkExit(int status) {
      boolean app = false;  // called from code the phone runs (loaded by its sandbox), not the host's or a test runner's own
      for (Class<?> c : getClassContext()) app |= c != Exits.class && c.getClassLoader() == Exits.class.getClassLoader();
      if (!app) return;
      exited = true;
      throw new Exit();
    }
  }

  static final class Exit extends Error {
    Exit() {
      super("the app's process ended (System.exit)", null, false, false);
    }
  }

  /** Activity.finishAffinity as a phone does it: the activities below it in the task end too. */
  @Implements(Activity.class)
  public static class Affinity extends ShadowActivity {
    static final Set<Activity> asked = Collections.newSetFromMap(new java.util.WeakHashMap<>());
    @RealObject private Activity real;

    @Override @Implementation
    protected void finishAffinity() {
      asked.add(real);
      super.finishAffinity();
    }
  }

  public void command(String line) throws Exception {
    String[] w = line.split("\\s+", 3);
    switch (w[0]) {
      case "wait":
        run((long) (Double.parseDouble(w[1]) * 1000));
        break;
      case "show":
        show();
        break;
      case "sleep":
        sleep((long) (Double.parseDouble(w[1]) * 60_000));
        break;
      case "boot": case "power": case "bluetooth": case "wifi": case "tile": case "open": case "lock": case "unlock": case "mount": case "unmount":
        if ("boot".equals(w[0]) && alive) kill();  // the phone restarts: the app's process ends
        process();  // the system starts the app's process for the event
        Events.command(w);
        run(SETTLE_MS);
        break;
      case "back": {
        View root = top(windows());
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
          root.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
              KeyEvent.KEYCODE_BACK, 0));
        }
        run(SETTLE_MS);
        break;
      }
      case "tap": {
        View v = find(line.substring(4).trim(), false);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = v.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        tick();
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Radios.log("tapped %s", describe(v));
        run(SETTLE_MS);
        break;
      }
      case "scroll": {
        String text = line.substring(6).trim();
        View v = anywhere(top(windows()), text);
        if (v == null) throw new IllegalArgumentException("nothing in the top window reads '" + text + "'");
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        Radios.log("scrolled to %s", describe(v));
        run(SETTLE_MS);
        break;
      }
      case "type": {
        View v = find(w[1], true);
        TextView field = (TextView) v;
        field.requestFocus();
        field.setText(w.length > 2 ? w[2] : "");
        if (field instanceof EditText) ((EditText) field).setSelection(field.length());
        Radios.log("typed into %s", describe(v));
        run(SETTLE_MS);
        break;
      }
      case "hub":
        Radios.command(line.substring(3));
        run(SETTLE_MS);
        break;
      default:
        Radios.log("unknown command '%s' (tap, type, back, wait, show, sleep, boot, power, ..., hub)", w[0]);
    }
  }

  // ---- the phone's clock and system ----

  /** Lets the phone run for that long in real time. */
  public void run(long ms) throws InterruptedException {
    long end = System.nanoTime() + ms * 1_000_000;
    while (System.nanoTime() < end) {
      tick();
      Thread.sleep(10);
    }
  }

  /** Advances the main looper by the real time passed, then does the system's part. */
  private void tick() {
    long now = System.nanoTime();
    try {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
      for (boolean changed = true; changed && !exited; ) {
        changed = alarms() | activities() | services() | covered();
        shadowOf(Looper.getMainLooper()).idle();
      }
      Radios.tick();
      Events.tick();
    } catch (RuntimeException | Exit e) {
      last = now;
      if (!exited) {
        Radios.log("the app crashed on the main thread (a phone would close it): %s", e);
        e.printStackTrace(System.out);
      }
    }
    if (exited) {
      exited = false;
      kill();
      return;
    }
    Task top = top();
    ShadowActivity.PermissionsRequest asked = top == null ? null : shadowOf(top.activity()).getLastRequestedPermission();
    if (asked != null && answered.add(asked)) {
      Radios.log("the user allows %s", String.join(", ", asked.requestedPermissions));
      shadowOf(app).grantPermissions(asked.requestedPermissions);
      int[] granted = new int[asked.requestedPermissions.length];
      top.activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      Radios.log("toast: %s", ShadowToast.getTextOfLatestToast());
    }
  }

  /**
   * The phone lies unused for that long: the screen goes off (the activities a new one covers and
   * the top activity stop), the clocks jump from alarm to alarm, firing each and letting its work
   * run a second (or until the services it started have stopped), then the screen comes on.
   */
  public void sleep(long ms) throws InterruptedException {
    for (Task covered : new ArrayList<>(stack)) if (covered.coveredBy != null) stop(covered);  // the screen off stops them at once
    Task t = top();
    if (t != null && !t.stopped) {
      pause(t);
      stop(t);
    }
    Radios.log("screen off for %s min", ms / 60_000.0);
    long end = SystemClock.elapsedRealtime() + ms;
    for (long now; (now = SystemClock.elapsedRealtime()) < end; ) {
      long step = Math.max(0, Math.min(end, nextAlarm()) - now);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      ahead += step;
      settle();
    }
    t = top();
    if (t != null && t.stopped) resume(t);
    Radios.log("screen on%s", t == null ? ": the home screen" : ": " + t.activity().getClass().getSimpleName());
  }

  /** Lets the work of the alarms due now run a second, or until the services they started have stopped. */
  private void settle() throws InterruptedException {
    int from = serviceStarted.size();
    long end = System.nanoTime() + 1_000_000_000L;
    for (boolean done = false; !done && System.nanoTime() < end; ) {
      run(20);
      done = serviceStarted.size() > from;
      for (Intent i : serviceStarted.subList(from, serviceStarted.size())) done &= i.getComponent() != null && !services.containsKey(i.getComponent().getClassName());
    }
  }

  /** The phone's clock an alarm of that type counts by. */
  private long clock(int type) {
    return type == AlarmManager.RTC || type == AlarmManager.RTC_WAKEUP ? System.currentTimeMillis() + ahead : SystemClock.elapsedRealtime();
  }

  /** When the next alarm of the app falls due, in SystemClock.elapsedRealtime. */
  private long nextAlarm() {
    long next = Long.MAX_VALUE;
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      long in = a.triggerAtTime - clock(a.type);
      if (in < Long.MAX_VALUE / 2) next = Math.min(next, SystemClock.elapsedRealtime() + Math.max(0, in));
    }
    return next;
  }

  /** Fires the app's due alarms (starting its process first if it has none). */
  private boolean alarms() {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    boolean fired = false;
    for (boolean again = true; again; ) {
      again = false;
      for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
        if (a.triggerAtTime > clock(a.type)) continue;
        process();
        Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
        Radios.log("alarm fires: %s", i == null ? a.getTag() : i.getAction() != null && i.getStringExtra("tag") == null
            ? i.getAction() : (i.getComponent() == null ? "" : i.getComponent().getShortClassName() + " ")
            + (i.getStringExtra("tag") == null ? "" : i.getStringExtra("tag")));
        alarms.fireAlarm(a);
        fired = again = true;
        break;
      }
    }
    return fired;
  }

  private boolean activities() {
    boolean changed = false;
    ShadowActivity.IntentForResult next;
    while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
      shadowOf(app).getNextStartedActivity();
      start(next.intent, next.requestCode);
      changed = true;
    }
    for (int i = stack.size() - 1; i >= 0; i--) {
      if (i < stack.size() && stack.get(i).activity().isFinishing()) {
        if (Affinity.asked.remove(stack.get(i).activity())) for (int j = 0; j < i; j++) stack.get(j).activity().finish();
        finish(stack.get(i), true);
        changed = true;
      }
    }
    return changed;
  }

  void start(Intent intent, int requestCode) {
    PackageManager pm = app.getPackageManager();
    ComponentName component = intent.getComponent();
    if (component == null) {
      ResolveInfo ri = pm.resolveActivity(intent, 0);
      if (ri != null) component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }
    if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) return;  // answered in tick()
    if (component == null || !component.getPackageName().equals(app.getPackageName())) {
      Radios.log("no activity of the app for %s (another app would open it)", intent);
      return;
    }
    try {
      ActivityInfo info = pm.getActivityInfo(component, 0);
      int flags = intent.getFlags();
      if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
        while (!stack.isEmpty()) finish(top(), false);
      }
      boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
      boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
          || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
      for (int i = stack.size() - 1; i >= 0; i--) {
        Task t = stack.get(i);
        if (t.activity().isFinishing() || !t.activity().getClass().getName().equals(info.name) || !(clearTop || singleTop && t == top())) continue;
        while (top() != t) finish(top(), false);
        if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE && !singleTop) {
          finish(t, false);  // CLEAR_TOP alone: a new instance replaces it
          break;
        }
        pause(t);
        t.controller.newIntent(intent);
        resume(t);
        Radios.log("brought %s to the front", t.activity().getClass().getSimpleName());
        return;
      }
      @SuppressWarnings("unchecked")
      Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.name);
      Task below = top();
      if (below != null) pause(below);
      Task t = new Task(Robolectric.buildActivity(c, intent), requestCode >= 0 && below != null ? below.activity() : null,
          requestCode);
      stack.add(t);
      t.controller.create();  // a phone starts no activity that finished in onCreate
      t.activity().getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(() -> {
        if (t.drawn < 0) t.drawn = SystemClock.uptimeMillis();  // its first frame: the drawing follows at once
        return true;
      });
      if (!t.activity().isFinishing()) t.controller.start().postCreate(null).resume().visible(); else t.stopped = true;
      Radios.log("started %s", c.getSimpleName());
      if (below != null) below.coveredBy = t;
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      Radios.log("cannot start %s: %s", intent, e);
    }
  }

  private Task top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1);
  }

  private static void pause(Task t) {
    if (t.activity().isResumed()) t.controller.pause();
  }

  private void stop(Task t) {
    if (!t.stopped) t.controller.stop();
    t.stopped = true;
    t.coveredBy = null;
  }

  private void resume(Task t) {
    if (t.stopped) t.controller.restart();
    t.stopped = false;
    t.coveredBy = null;
    t.controller.resume();
  }

  /**
   * Stops the activities that a new one covers, as Android does: once the new one is resumed, its
   * first frame drawn, the main thread idle and Android's default activity-opening transition
   * over. One whose new activity ended first is not stopped (it comes back).
   */
  private boolean covered() {
    boolean changed = false;
    for (Task t : new ArrayList<>(stack)) {
      Task over = t.coveredBy;
      if (over == null) continue;
      if (!stack.contains(over) || over.activity().isFinishing()) {
        t.coveredBy = null;
      } else if (over.drawn >= 0 && shadowOf(Looper.getMainLooper()).isIdle()
          && SystemClock.uptimeMillis() >= over.drawn + transition()) {
        stop(t);
        changed = true;
      }
    }
    return changed;
  }

  /** Android's default activity-opening transition: the framework's own animation's length. */
  private long transition() {
    if (transition < 0) {
      Resources system = Resources.getSystem();
      transition = AnimationUtils.loadAnimation(app, system.getIdentifier("activity_open_enter", "anim", "android")).computeDurationHint();
      Radios.log("an activity covered by a new one stops %d ms after the new one's first frame", transition);
    }
    return transition;
  }

  /** Ends an activity (finishing or cleared); the one below gets its result and, if asked, comes back. */
  private void finish(Task t, boolean resumeBelow) {
    boolean wasTop = top() == t;
    if (wasTop) pause(t);
    stack.remove(t);
    if (t.caller != null && !t.caller.isDestroyed()) {
      ShadowActivity s = shadowOf(t.activity());
      shadowOf(t.caller).callOnActivityResult(t.requestCode, s.getResultCode(), s.getResultIntent());
    }
    if (wasTop && resumeBelow && top() != null && !top().activity().isFinishing()) resume(top());
    stop(t);
    t.controller.destroy();
    Radios.log("%s ended%s", t.activity().getClass().getSimpleName(), stack.isEmpty() ? ": the app has no activity left" : "");
  }

  private boolean services() {
    boolean changed = false;
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; changed = true) {
      String name = i.getComponent() == null ? null : i.getComponent().getClassName();
      serviceStarted.add(i);
      try {
        ServiceController<? extends Service> s = services.get(name);
        if (s == null) {
          @SuppressWarnings("unchecked")
          Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
          services.put(name, s = Robolectric.buildService(c, i).create());
          Radios.log("started service %s", c.getSimpleName());
        }
        s.withIntent(i).startCommand(0, ++serviceStarts);
      } catch (ClassNotFoundException | NullPointerException e) {
        Radios.log("cannot start service %s: %s", i, e);
      }
    }
    for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; changed = true) {
      ServiceController<? extends Service> s = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
      if (s != null) s.destroy();
    }
    for (String name : new ArrayList<>(services.keySet())) {
      if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
        services.remove(name).destroy();
        Radios.log("service %s stopped itself", name.substring(name.lastIndexOf('.') + 1));
        changed = true;
      }
    }
    return changed;
  }

  // ---- the screen ----

  /** The windows of the top activity, bottom first: its own, then its dialogs and popups. */
  List<View> windows() {
    List<View> windows = new ArrayList<>();
    if (stack.isEmpty()) return windows;
    Activity a = top().activity();
    List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    for (View root : new ArrayList<>(roots)) {
      Context c = root.getContext();
      while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
      if (root.getVisibility() == View.VISIBLE && (root == a.getWindow().getDecorView() || c == a)) windows.add(root);
    }
    return windows;
  }

  private static View top(List<View> windows) {
    if (windows.isEmpty()) throw new IllegalStateException("no window on the screen");
    return windows.get(windows.size() - 1);
  }

  View find(String key, boolean field) {
    List<View> windows = windows();
    for (int w = windows.size() - 1; w >= 0; w--) {
      List<View> views = new ArrayList<>();
      visible(windows.get(w), views);
      for (View v : views) if (key.equals(idName(v)) && (!field || v instanceof TextView)) return v;
      for (View v : views) {
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (!field && text != null && key.equalsIgnoreCase(text.toString().trim())) return v;
      }
    }
    throw new IllegalArgumentException("nothing on the screen is '" + key + "'");
  }

  /** Views in drawing order, skipping hidden, transparent and off-screen ones (a WebView counts: its page is text to show). */
  static void visible(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0 || !v.getGlobalVisibleRect(new Rect()) && !(v instanceof WebView)) return;  // Robolectric lays a WebView out 0x0
    out.add(v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) visible(g.getChildAt(i), out);
    }
  }

  /** The shown view with that text, on the screen or scrolled off it. */
  private static View anywhere(View v, String text) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      View found = anywhere(((ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private static String idName(View v) {
    try {
      return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String describe(View v) {
    StringBuilder s = new StringBuilder();
    if (v instanceof EditText) {
      EditText e = (EditText) v;
      s.append("[field \"").append(e.getText()).append('"');
      if (e.getHint() != null) s.append(" hint \"").append(e.getHint()).append('"');
      s.append(']');
    } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      s.append('"').append(((TextView) v).getText().toString().replace('\n', ' ')).append('"');
    } else if (v.getContentDescription() != null) {
      s.append('(').append(v.getContentDescription()).append(')');
    }
    if (v instanceof WebView) s.append(Events.page((WebView) v));
    if (v instanceof SurfaceView) s.append("[surface: ").append(Gpu.pictures()).append(" pictures decoded so far]");
    if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " [on]" : " [off]");
    if (idName(v) != null) s.append(" #").append(idName(v));
    if (v.isClickable() && !(v instanceof EditText)) s.append(" (tap)");
    return s.toString().trim();
  }

  private void show() throws IOException {
    List<View> windows = windows();
    if (windows.isEmpty()) {
      System.out.println("screen: the home screen, no window of the app");
      return;
    }
    File png = new File("target/host/screen-" + ++screens + ".png");
    System.out.println("screen " + screens + ": " + top().activity().getClass().getSimpleName() + " -> " + png);
    View base = windows.get(0);
    Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.BLACK);
    for (View root : windows) {
      if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
        if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
      }
      List<View> views = new ArrayList<>();
      visible(root, views);
      for (View v : views) {
        String d = describe(v);
        if (!d.isEmpty() && (v instanceof TextView || v instanceof SurfaceView || v instanceof WebView || v.isClickable() || v.getContentDescription() != null)) System.out.println("  " + d);
      }
      int[] at = new int[2];
      root.getLocationOnScreen(at);
      canvas.save();
      canvas.translate(at[0], at[1]);
      root.draw(canvas);
      canvas.restore();
    }
    png.getParentFile().mkdirs();
    Bitmap screen = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    screen.eraseColor(Color.BLACK);  // the holes SurfaceViews punch: their pixels are the GPU's (Gpu), not drawn here
    new Canvas(screen).drawBitmap(bitmap, 0, 0, null);
    try (OutputStream out = new FileOutputStream(png)) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
