package com.ralrotor.app.ui.settings;

import static com.ralrotor.app.ui.settings.Screens.open;
import static com.ralrotor.app.ui.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.AppLauncherSettingsActivity;
import com.ralrotor.app.ui.activity.DisplayPreferenceActivity;
import com.ralrotor.app.ui.activity.GeneralSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.activity.SupportSettingsActivity;
import com.ralrotor.app.ui.activity.WebViewActivity;
import com.ralrotor.app.ui.fragment.settings.AppLauncherChangeFragment;
import com.ralrotor.app.ui.fragment.settings.developer.AllAppLauncherFragment;
import com.ralrotor.app.ui.fragment.settings.AppLauncherDelayFragment;
import com.ralrotor.app.ui.fragment.settings.AppLauncherSettingsFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings pages that need no hub: display (job 11), driving apps (12), general (15), support (16). */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private SettingsPreferenceActivity settings;
    private PreferencesManager prefs;

    @Before
    public void openSettings() {
        settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
        prefs = PreferencesManager.getInstance(settings);
    }

    /** A list laid out on a phone-sized screen, so its rows exist. */
    private static RecyclerView list(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The row whose text view shows the text. */
    private static View row(RecyclerView list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.contentEquals(label.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayTogglesBrightnessAndRefusesNightModeWithoutItsRequirements() {
        DisplayPreferenceActivity display = open(settings, R.id.display, DisplayPreferenceActivity.class);
        display.findViewById(R.id.max_brightness).performClick();  // on by default
        assertFalse(prefs.isMaxBrightness());

        display.findViewById(R.id.auto_night_mode).performClick();
        assertFalse(((SwitchCompat) display.findViewById(R.id.auto_night_mode_switch)).isChecked());
        assertFalse(prefs.isAutoNightMode());
        assertEquals("Auto Night Mode requires you to install and update Google Play Services and grant Location Permission.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void drivingAppsReorderChangeAnAppAndSetTheDelay() {
        AppLauncherSettingsActivity apps = open(settings, R.id.driving_apps, AppLauncherSettingsActivity.class);
        RecyclerView chosen = list(shown(apps).getView(), R.id.app_launcher_recycler_view);

        // Drag Google Maps by its handle below Waze.
        View first = chosen.getChildAt(0);
        View handle = first.findViewById(R.id.drag_icon);
        float x = handle.getLeft() + first.getLeft() + handle.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        touch(chosen, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 6; step++) touch(chosen, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 4f);
        touch(chosen, MotionEvent.ACTION_UP, x, y + 1.5f * first.getHeight());
        assertEquals(List.of("waze", "google_maps", "play_music", "spotify"), prefs.getChosenAppLaunchers());

        // Replace the third app; the apps in the other slots cannot be chosen again.
        list(shown(apps).getView(), R.id.app_launcher_recycler_view).getChildAt(2).findViewById(R.id.modify_value_icon).performClick();
        assertTrue(shown(apps) instanceof AppLauncherChangeFragment);
        RecyclerView choices = list(shown(apps).getView(), R.id.app_launcher_choices);
        assertFalse(row(choices, R.id.app_name, "Waze").isEnabled());
        row(choices, R.id.app_name, "Google Podcasts").performClick();
        assertTrue(shown(apps) instanceof AppLauncherSettingsFragment);
        assertEquals(List.of("waze", "google_maps", "google_podcasts", "spotify"), prefs.getChosenAppLaunchers());

        // With the developer's "show all apps" on, the change page leads to every installed app.
        DeveloperPreferenceManager.getInstance(apps).setShowAllAppsForLauncher(true);
        list(shown(apps).getView(), R.id.app_launcher_recycler_view).getChildAt(0).findViewById(R.id.modify_value_icon).performClick();
        shown(apps).getView().findViewById(R.id.more_app_launchers).performClick();
        assertTrue(shown(apps) instanceof AllAppLauncherFragment);
        apps.onBackPressed();
        apps.onBackPressed();

        // Auto-off delay: 2 minutes instead of the default minute.
        shown(apps).getView().findViewById(R.id.delay_settings).performClick();
        assertTrue(shown(apps) instanceof AppLauncherDelayFragment);
        RecyclerView delays = list(shown(apps).getView(), R.id.delay_options);
        row(delays, R.id.delay_text, apps.getString(R.string.minutes, "2")).performClick();
        assertEquals(120, prefs.getAutoOffTime());
        assertEquals(View.VISIBLE, row(list(shown(apps).getView(), R.id.delay_options), R.id.delay_text,
                apps.getString(R.string.minutes, "2")).findViewById(R.id.check_icon).getVisibility());
    }

    @Test
    public void generalOpensTheTermsAndNineTapsUnlockTheDeveloperSettings() {
        GeneralSettingsActivity general = open(settings, R.id.general, GeneralSettingsActivity.class);
        View page = shown(general).getView();
        page.findViewById(R.id.terms_of_use).performClick();  // no custom-tab browser here: the app's web view
        Intent terms = shadowOf(general).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(general.getString(R.string.url_terms), terms.getStringExtra("extra_url"));
        page.findViewById(R.id.privacy_policy).performClick();
        assertEquals(general.getString(R.string.url_privacy), shadowOf(general).getNextStartedActivity().getStringExtra("extra_url"));

        for (int tap = 1; tap <= 8; tap++) page.findViewById(R.id.app_row).performClick();
        assertFalse(prefs.getDevSettingsUnlocked());
        assertEquals("Tap 1 more times to unlock Developer Settings", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.app_row).performClick();  // the ninth: unlocked, and the app restarts half a second later
        assertTrue(prefs.getDevSettingsUnlocked());
        assertEquals("Developer Settings Unlocked!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportTopicsOpenTheirPagesInTheWebView() {
        SupportSettingsActivity support = open(settings, R.id.support, SupportSettingsActivity.class);
        int[] sections = {R.id.installation, R.id.performance, R.id.connectivity, R.id.using};
        for (int section : sections) {
            shown(support).getView().findViewById(section).performClick();
            shown(support).getView().findViewById(R.id.support_topic_1).performClick();
            Intent page = shadowOf(support).getNextStartedActivity();
            assertTrue(page.getStringExtra("extra_data").contains("<"));
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertTrue(web.findViewById(R.id.web_view).isShown());
            support.onBackPressed();
        }
        shown(support).getView().findViewById(R.id.tech).performClick();
        assertTrue(shadowOf(support).getNextStartedActivity().getStringExtra("extra_data").contains("<"));
    }
}
