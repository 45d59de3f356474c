package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.developer.DeveloperPreferenceFragment;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Rig;

/** Job 18: the unlocked developer menu opens each of its screens and stores its switches. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperMenuJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void web() throws Exception {
        Rig.web(tmp.getRoot());
    }

    @Test public void developerMenuOpensItsScreensAndStoresItsSwitches() {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager.getInstance(app).setDevSettingsUnlocked(true);
        SettingsPreferenceActivity settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
        settings.findViewById(R.id.developer).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        DeveloperPreferenceActivity dev = Robolectric.buildActivity(DeveloperPreferenceActivity.class, intent).setup().get();

        int[] screens = {R.string.ota_settings, R.string.guidelines, R.string.video_stall_settings, R.string.app_logs,
                R.string.ble_advertising_test, R.string.select_car, R.string.auto_launch_settings,
                R.string.pending_feedback, R.string.urls_list, R.string.sticky_wifi, R.string.hub_halt_test};
        for (int screen : screens) {
            Rig.tap(dev, dev.getString(screen));
            Fragment shown = dev.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertNotEquals(dev.getString(screen), DeveloperPreferenceFragment.class, shown.getClass());
            if (screen == R.string.ota_settings) {
                Rig.tap(dev, dev.getString(R.string.download_status));
                Rig.until(() -> Rig.showsPart(dev, "OTA in progress: false"), 10);
                dev.onBackPressed();
                Rig.until(() -> true, 1);
            } else if (screen == R.string.urls_list) {
                String ota = Rig.web.getBaseUrl().substring("https://".length()) + "/ota";
                Rig.until(() -> Rig.shows(dev, ota), 10);
            } else if (screen == R.string.hub_halt_test) {
                Rig.tap(dev, "3 days");
                assertEquals(3, DeveloperPreferenceManager.getInstance(app).getHubHaltDay());
            }
            dev.onBackPressed();
            Rig.until(() -> true, 1);
        }

        // A switch is stored as it is flipped.
        boolean before = DeveloperPreferenceManager.getInstance(app).areCrossTrafficAlertsEnabled();
        Rig.tap(dev, dev.getString(R.string.cross_traffic));
        assertTrue(DeveloperPreferenceManager.getInstance(app).areCrossTrafficAlertsEnabled() != before);
    }
}
