/*
 * Test helper: the phone's radios (Radios) with the hub stand-in in range, and the app onboarded to
 * that hub through its own managers: HubManager joins the hub's Wi-Fi and stores it as the primary
 * hub (the hand-entered Wi-Fi path of onboarding), then onboarding is marked complete.
 * Tests using it run with @RunWith(OnboardedPhone.Runner.class) (the app's hub address is set
 * before the app loads) and @Config(shadows = Radios.Wifi.class).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.hub.HubStub;

public final class OnboardedPhone {
  /** The hub stand-in's address: a loopback address of its own, apart from other runs on this machine. */
  public static final String HOST = "127.0.0.31";
  public static HubStub hub;

  public static class Runner extends RobolectricTestRunner {
    static {
      System.setProperty("hub.host", HOST);
      System.setProperty("hub.address", HOST);
    }

    public Runner(Class<?> c) throws InitializationError {
      super(c);
    }
  }

  /** Starts the hub stand-in once per JVM and onboards the app to it; returns the primary hub. */
  public static synchronized HubManager.Hub onboard() throws Exception {
    if (hub == null) {
      hub = new HubStub();
      hub.start();
    }
    Radios.install(RuntimeEnvironment.getApplication());
    HubManager manager = HubManager.getSharedInstance(Radios.app);
    manager.start();
    HubManager.Hub[] found = {null};
    manager.connectToHubWiFi(hub.ssid, hub.password, Radios.mac).subscribe(h -> found[0] = h, Throwable::printStackTrace);
    until(() -> found[0] != null);
    PreferencesManager.getInstance(Radios.app).setDidCompleteOnboarding(true);
    return found[0];
  }

  /** Runs the main looper in steps of 50 ms (the hub answers on other threads) until done, at most 20 s. */
  public static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.getAsBoolean()) return;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }
}
