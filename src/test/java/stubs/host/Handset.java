package stubs.host;

import android.app.Activity;
import android.content.Intent;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * The start's phone (Phone, with its radios) driven from a test of the app: the running
 * Application, Wi-Fi and Bluetooth on with the hub stand-in in range; activities the app starts
 * are run, results handed back, the main looper kept in real time. Tests give the shadow
 * Radios.Wifi in their @Config.
 */
public class Handset extends Phone {
  public Handset() {
    app = RuntimeEnvironment.getApplication();
    Radios.install(app);
  }

  /** Starts an activity the way the launcher or the system does. */
  public void launch(Intent intent) {
    start(intent, -1);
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

  /** tap, type, back, wait: as the start's commands. */
  public void act(String command) throws Exception {
    command(command);
  }
}
