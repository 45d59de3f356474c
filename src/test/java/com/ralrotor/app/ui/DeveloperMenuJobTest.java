package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.developer.DeveloperPreferenceFragment;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The developer menu, unlocked as a user does, opens each of its screens and stores its switches. */
@RunWith(Phone.Runner.class)
public class DeveloperMenuJobTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void developerMenuOpensItsScreensAndStoresItsSwitches() throws Exception {
        TestPhone phone = new TestPhone();
        DeveloperPreferenceActivity dev = phone.developerSettings();

        int[] screens = {R.string.ota_settings, R.string.guidelines, R.string.video_stall_settings, R.string.app_logs,
                R.string.ble_advertising_test, R.string.select_car, R.string.auto_launch_settings,
                R.string.pending_feedback, R.string.urls_list, R.string.sticky_wifi, R.string.hub_halt_test};
        for (int screen : screens) {
            phone.command("scroll " + dev.getString(screen));
            phone.command("tap " + dev.getString(screen));
            Fragment shown = phone.screen();
            // The entry's own title is the failure message, naming which tap left the menu
            // showing.
            assertNotEquals(dev.getString(screen), DeveloperPreferenceFragment.class, shown.getClass());
            if (screen == R.string.ota_settings) {
                phone.command("tap " + dev.getString(R.string.download_status));
                // Matches part of the shown text, waiting up to ten seconds for the status to
                // report no update running.
                phone.until(10, () -> phone.showsPart("OTA in progress: false"));
                // This first back leaves the status view; the loop's own back at the end then
                // returns to the menu list before the next scroll.
                phone.command("back");
            } else if (screen == R.string.urls_list) {
                // Strips the scheme from the stub server's base URL, so the list must show host
                // and port followed by /ota.
                String ota = TestPhone.web.getBaseUrl().substring("https://".length()) + "/ota";
                phone.until(10, () -> phone.shows(ota));
            } else if (screen == R.string.hub_halt_test) {
                phone.command("tap 3 days");
                // The choice is stored as soon as it is tapped, with no confirm step before the
                // read.
                assertEquals(3, DeveloperPreferenceManager.getInstance(phone.app).getHubHaltDay());
            }
            phone.command("back");
        }

        // A switch is stored as it is flipped.
        boolean before = DeveloperPreferenceManager.getInstance(phone.app).areCrossTrafficAlertsEnabled();
        phone.command("scroll " + dev.getString(R.string.cross_traffic));
        phone.command("tap " + dev.getString(R.string.cross_traffic));
        // Compared with the value read before the tap, so the test holds from either starting
        // state.
        assertTrue(DeveloperPreferenceManager.getInstance(phone.app).areCrossTrafficAlertsEnabled() != before);
    }
}
