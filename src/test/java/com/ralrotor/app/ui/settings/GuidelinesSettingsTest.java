/*
 * Walks the parking-guidelines flow from the settings root to its end, then checks what was saved
 * on the hub and in local preferences. TestPhone.standIns runs once for the class. Each step waits
 * until the current AbstractGuidelinesFragment reports that step's state name before its button is
 * tapped, so a tap never races a screen change. The final checks read the vehicle info back
 * through the infod client.
 */
package com.ralrotor.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.TestPhone.hub;

import android.content.Intent;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.AbstractGuidelinesFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesSettingsFragment;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;
import com.ralrotor.firemarshal.thrift.generated.infod.Infod;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Parking-guidelines set-up from Settings, saved on the hub stand-in. */
@RunWith(Phone.Runner.class)
public class GuidelinesSettingsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void setUpMeasuresTheTiltAndSavesTheMetricsOnTheHub() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch(new Intent(phone.app, SettingsPreferenceActivity.class));
        SettingsPreferenceActivity settings = (SettingsPreferenceActivity) phone.top();
        phone.command("tap guidelines");
        // Tapping the row starts a separate activity, so the test waits for it to be on top before
        // casting it.
        phone.until(5, () -> phone.top() instanceof GuidelinesSettingsActivity);
        GuidelinesSettingsActivity activity = (GuidelinesSettingsActivity) phone.top();
        // Next on each step; the height and offset steps take two (show the pickers, then save).
        String[] steps = {"intro", "tilt", "height", "height", "position", "offset", "offset"};
        for (String step : steps) {
            // Both the fragment type and its reported state must match. Because height and offset
            // appear twice in the list, each repeat waits for the same state again, so the second
            // tap lands on the same screen once its pickers are shown.
            phone.until(20, () -> phone.screen() instanceof AbstractGuidelinesFragment
                    && step.equals(((AbstractGuidelinesFragment) phone.screen()).getCurrentState()));
            // The position step is answered with the right-hand button instead of Next, which is
            // what yields the negative horizontal offset asserted below.
            phone.command(step.equals("position") ? "tap btn_right" : "tap btn_next");
        }
        // The loop ends right after the last tap, so this waits until the hub's vehicle info
        // actually holds user guideline metrics before reading them.
        phone.until(20, () -> phone.screen() instanceof GuidelinesSettingsFragment && TestPhone.infod(Infod.Client::getVehicleInfo).isSetUser_guideline_metrics());
        GuidelineMetrics saved = TestPhone.infod(Infod.Client::getVehicleInfo).getUser_guideline_metrics();
        assertEquals(0.30, saved.getTilt(), 1e-6);                     // the hub's tilt reading
        assertEquals(32 / 12.0, saved.getHeight(), 1e-6);              // 32 in, the picker's default, in feet
        assertEquals(-22 / 12.0, saved.getHorizontal_offset(), 1e-6);  // 22 in to the right: negative
        // Finishing the flow also turns guidelines on locally, read through the activity captured
        // when the flow opened.
        assertTrue(PreferencesManager.getInstance(activity).areGuidelinesEnabled());
    }
}
