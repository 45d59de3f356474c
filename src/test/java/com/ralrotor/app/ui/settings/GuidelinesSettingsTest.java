package com.ralrotor.app.ui.settings;

import static com.ralrotor.app.ui.settings.Screens.open;
import static com.ralrotor.app.ui.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.OnboardedPhone.until;
import static stubs.host.TestPhone.hub;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.AbstractGuidelinesFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesSettingsFragment;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.OnboardedPhone;
import stubs.host.Radios;
import stubs.host.TestPhone;

/** Parking-guidelines set-up (job 13) from Settings, saved on the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class GuidelinesSettingsTest {
    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    @Test
    public void setUpMeasuresTheTiltAndSavesTheMetricsOnTheHub() throws Exception {
        OnboardedPhone.onboard();
        SettingsPreferenceActivity settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
        GuidelinesSettingsActivity activity = open(settings, R.id.guidelines, GuidelinesSettingsActivity.class);
        // Next on each step; the height and offset steps take two (show the pickers, then save).
        String[] steps = {"intro", "tilt", "height", "height", "position", "offset", "offset"};
        for (String step : steps) {
            until(() -> shown(activity) instanceof AbstractGuidelinesFragment
                    && step.equals(((AbstractGuidelinesFragment) shown(activity)).getCurrentState()));
            shown(activity).getView().findViewById(step.equals("position") ? R.id.btn_right : R.id.btn_next).performClick();
        }
        until(() -> shown(activity) instanceof GuidelinesSettingsFragment && hub.getVehicleInfo().isSetUser_guideline_metrics());
        GuidelineMetrics saved = hub.getVehicleInfo().getUser_guideline_metrics();
        assertEquals(0.30, saved.getTilt(), 1e-6);                     // the hub's tilt reading
        assertEquals(32 / 12.0, saved.getHeight(), 1e-6);              // 32 in, the picker's default, in feet
        assertEquals(-22 / 12.0, saved.getHorizontal_offset(), 1e-6);  // 22 in to the right: negative
        assertTrue(PreferencesManager.getInstance(activity).areGuidelinesEnabled());
    }
}
