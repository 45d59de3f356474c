package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The start's phone (Phone, with its radios) driven from a test of the app: the running
 * Application, Wi-Fi and Bluetooth on with the hub stand-in in range; activities the app starts
 * are run, results handed back, the main looper kept in real time; its decoder and GPU (Gpu)
 * play video. Tests give the shadows Radios.Wifi and Gpu in their @Config.
 */
public class Handset extends Phone {
  /** Every activity the app started, its own and other apps' (which the phone only logs). */
  public final List<Intent> started = new ArrayList<>();

  public Handset() {
    app = RuntimeEnvironment.getApplication();
    Radios.install(app);
    Gpu.install();
  }

  /** Starts an activity the way the launcher or the system does. */
  public void launch(Intent intent) {
    start(intent, -1);
  }

  /** The hub's Bluetooth address, as onboarding stores it. */
  public String hubMac() {
    return Radios.mac;
  }

  @Override
  void start(Intent intent, int requestCode) {
    started.add(intent);
    super.start(intent, requestCode);
  }

  public Activity top() {
    return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
  }

  /** Lets the phone run until the condition holds, at most the given seconds; returns whether it held. */
  public boolean await(double seconds, BooleanSupplier condition) throws InterruptedException {
    long end = System.nanoTime() + (long) (seconds * 1e9);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) return false;
      run(50);
    }
    return true;
  }

  /** One tap (taps = 1) or a double tap (2) on the upper middle of the view; down and up at one instant. */
  public void tap(View v, int taps) throws InterruptedException {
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

  /** tap, type, back, wait: as the start's commands. */
  public void act(String command) throws Exception {
    command(command);
  }
}
