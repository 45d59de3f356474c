/*
 * Test helper: the app onboarded to the hub stand-in (started by TestPhone.startHub() in
 * @BeforeClass) through its own managers: with the phone's radios on (Radios), HubManager joins the
 * hub's Wi-Fi and stores it as the primary hub (the hand-entered Wi-Fi path of onboarding), then
 * onboarding is marked complete. Tests using it run with @Config(shadows = Radios.Wifi.class).
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

public final class OnboardedPhone {
  /** Onboards the app to the hub stand-in; returns the primary hub. */
  public static HubManager.Hub onboard() throws Exception {
    Radios.install(RuntimeEnvironment.getApplication());
    HubManager manager = HubManager.getSharedInstance(Radios.app);
    manager.start();
    HubManager.Hub[] found = {null};
    manager.connectToHubWiFi(TestPhone.hub.ssid, TestPhone.hub.password, Radios.mac).subscribe(h -> found[0] = h, Throwable::printStackTrace);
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
