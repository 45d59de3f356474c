/*
 * Opens the settings root fresh for each test and drives the display, driving-apps, general and
 * support pages through TestPhone commands. Each test checks the stored preferences, dialogs,
 * toasts and started intents that result. The helpers share the per-test phone: open taps a row
 * and waits for its activity, list and row find views in the current screen's fragment, touch
 * feeds raw motion events to a view, and lastStarted reads the newest intent the app asked to
 * start. Teardown clears the host.play property that one test sets.
 */
package com.ralrotor.app.ui.settings;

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

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The settings pages that need no hub: display, driving apps, general, support. */
@RunWith(Phone.Runner.class)
public class SettingsPagesTest {
    /**
     * Recreated before each test, so no screen or started-intent list carries over between tests.
     */
    private TestPhone phone;
    private PreferencesManager prefs;

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Before
    public void openSettings() throws Exception {
        phone = new TestPhone();
        phone.launch(new Intent(phone.app, SettingsPreferenceActivity.class));
        prefs = PreferencesManager.getInstance(phone.app);
    }

    @After
    public void off() {
        // Clearing host.play here keeps the display test's missing-services setting from reaching
        // later tests in the same JVM.
        phone.off();
        System.clearProperty("host.play");
    }

    /** Taps a row of the top activity and waits for the activity of that type it opens. */
    private <T> T open(String row, Class<T> type) throws Exception {
        phone.command("tap " + row);
        // isInstance lets the wait keep polling while some other activity is still on top, instead
        // of failing on a cast.
        phone.until(10, () -> type.isInstance(phone.top()));
        // The activity being on top does not mean its page has rendered, so the extra second gives
        // its fragment time before callers look up views.
        phone.command("wait 1");  // its page shown
        return type.cast(phone.top());
    }

    /** The intent of the activity the app last asked for. */
    private Intent lastStarted() {
        // Reads the newest entry of the phone's started list. If nothing has been started yet, the
        // index is -1 and the call fails.
        return phone.started.get(phone.started.size() - 1);
    }

    private RecyclerView list(int id) {
        // Searches only the current screen fragment's view tree, not the whole activity.
        return phone.screen().getView().findViewById(id);
    }

    /** The row whose text view shows the text. */
    private static View row(RecyclerView list, int textId, String text) {
        // Only children the RecyclerView currently has laid out are searched, so a row off screen
        // is not found; callers scroll to a text first where needed.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            // contentEquals compares against the label's CharSequence, which need not be a String,
            // such as styled text.
            if (label != null && text.contentEquals(label.getText())) return list.getChildAt(i);
        }
        // Failing with the missing text named makes it clear which row a test expected.
        throw new AssertionError("no row " + text);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling the main looper after each event runs whatever the view posted in response, such
        // as drag updates, before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayTogglesBrightnessAndRefusesNightModeWithoutItsRequirements() throws Exception {
        System.setProperty("host.play", "missing");  // a phone without Google Play services
        DisplayPreferenceActivity display = open("display", DisplayPreferenceActivity.class);
        // Since the switch starts on, this single tap turns it off.
        phone.command("tap max_brightness");  // on by default
        assertFalse(prefs.isMaxBrightness());

        phone.command("tap auto_night_mode");
        // Both the switch and the stored preference stay off, and the dialog names the
        // requirements that were not met.
        assertFalse(((SwitchCompat) display.findViewById(R.id.auto_night_mode_switch)).isChecked());
        assertFalse(prefs.isAutoNightMode());
        assertEquals("Auto Night Mode requires you to install and update Google Play Services and grant Location Permission.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void drivingAppsReorderChangeAnAppAndSetTheDelay() throws Exception {
        AppLauncherSettingsActivity apps = open("driving_apps", AppLauncherSettingsActivity.class);
        RecyclerView chosen = list(R.id.app_launcher_recycler_view);
        // The chosen list holds four apps; waiting for all four children makes sure the first row
        // is bound before it is dragged.
        phone.until(5, () -> chosen.getChildCount() == 4);

        // Drag Google Maps by its handle below Waze.
        View first = chosen.getChildAt(0);
        View handle = first.findViewById(R.id.drag_icon);
        // x is the handle's centre in the list's coordinates, found by adding the handle's left
        // inside the row to the row's left. y is the row's vertical centre. The drag must start on
        // the handle.
        float x = handle.getLeft() + first.getLeft() + handle.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        touch(chosen, MotionEvent.ACTION_DOWN, x, y);
        // Six moves of a quarter row each carry the touch from y to y + 1.5 row heights, past the
        // middle of the second row. The up event lands at that same point, so the first row swaps
        // places with the second.
        for (int step = 1; step <= 6; step++) touch(chosen, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 4f);
        touch(chosen, MotionEvent.ACTION_UP, x, y + 1.5f * first.getHeight());
        // The new order is stored on drop: the former first app is now second, after the former
        // second.
        assertEquals(List.of("waze", "google_maps", "play_music", "spotify"), prefs.getChosenAppLaunchers());

        // Replace the third app; the apps in the other slots cannot be chosen again.
        phone.command("wait 1");
        // Child 2 is the third slot; tapping its modify icon opens the change page for that slot.
        phone.tap(list(R.id.app_launcher_recycler_view).getChildAt(2).findViewById(R.id.modify_value_icon), 1);
        assertTrue(phone.screen() instanceof AppLauncherChangeFragment);
        RecyclerView choices = list(R.id.app_launcher_choices);
        phone.until(5, () -> choices.getChildCount() > 0);
        // An app already chosen for another slot is shown in the choices but disabled.
        assertFalse(row(choices, R.id.app_name, "Waze").isEnabled());
        // Scrolling first brings the target row into view, so the text tap can find it.
        phone.command("scroll Google Podcasts");
        phone.command("tap Google Podcasts");
        assertTrue(phone.screen() instanceof AppLauncherSettingsFragment);
        // Choosing an app returns to the list and stores it in the third slot, while the other
        // slots keep the dragged order.
        assertEquals(List.of("waze", "google_maps", "google_podcasts", "spotify"), prefs.getChosenAppLaunchers());

        // With the developer's "show all apps" on, the change page leads to every installed app.
        DeveloperPreferenceManager.getInstance(apps).setShowAllAppsForLauncher(true);
        phone.until(5, () -> list(R.id.app_launcher_recycler_view).getChildCount() == 4);
        phone.tap(list(R.id.app_launcher_recycler_view).getChildAt(0).findViewById(R.id.modify_value_icon), 1);
        // The more-apps row is reached by scrolling to its displayed string, then tapped by its
        // id.
        phone.command("scroll " + apps.getString(R.string.more_app_launchers));
        phone.command("tap more_app_launchers");
        assertTrue(phone.screen() instanceof AllAppLauncherFragment);
        // Two backs leave the all-apps page and the change page before the delay row is tapped.
        phone.command("back");
        phone.command("back");

        // Auto-off delay: 2 minutes instead of the default minute.
        phone.command("tap delay_settings");
        assertTrue(phone.screen() instanceof AppLauncherDelayFragment);
        // The label is built from the same format resource the app uses, so the tapped text
        // matches the shown row exactly.
        String two = apps.getString(R.string.minutes, "2");
        phone.until(5, () -> list(R.id.delay_options).getChildCount() > 0);
        phone.command("tap " + two);
        // Stored in seconds: 2 minutes gives 120.
        assertEquals(120, prefs.getAutoOffTime());
        // The row is looked up again by its label in the refreshed list, and only the chosen
        // option should show the check icon.
        assertEquals(View.VISIBLE, row(list(R.id.delay_options), R.id.delay_text, two).findViewById(R.id.check_icon).getVisibility());
    }

    @Test
    public void generalOpensTheTermsAndNineTapsUnlockTheDeveloperSettings() throws Exception {
        GeneralSettingsActivity general = open("general", GeneralSettingsActivity.class);
        phone.command("tap terms_of_use");  // no custom-tab browser here: the app's web view
        // Read right after the tap, from what the app asked to start, before the web view activity
        // has appeared.
        Intent terms = lastStarted();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(general.getString(R.string.url_terms), terms.getStringExtra("extra_url"));
        phone.until(5, () -> phone.top() instanceof WebViewActivity);
        phone.command("back");
        // The identity check makes sure the same general settings activity is back on top, not a
        // new one.
        phone.until(5, () -> phone.top() == general);
        phone.command("tap privacy_policy");
        assertEquals(general.getString(R.string.url_privacy), lastStarted().getStringExtra("extra_url"));
        phone.until(5, () -> phone.top() instanceof WebViewActivity);
        phone.command("back");
        phone.until(5, () -> phone.top() == general);

        // Eight taps leave one to go: the flag stays off and the toast counts down to 1.
        for (int tap = 1; tap <= 8; tap++) phone.command("tap app_row");
        assertFalse(prefs.getDevSettingsUnlocked());
        assertEquals("Tap 1 more times to unlock Developer Settings", ShadowToast.getTextOfLatestToast());
        phone.command("tap app_row");  // the ninth: unlocked, and the app restarts half a second later
        assertTrue(prefs.getDevSettingsUnlocked());
        assertEquals("Developer Settings Unlocked!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportTopicsOpenTheirPagesInTheWebView() throws Exception {
        SupportSettingsActivity support = open("support", SupportSettingsActivity.class);
        // Each section tap shows that section's topics, and the first topic is opened in every
        // section.
        String[] sections = {"installation", "performance", "connectivity", "using"};
        for (String section : sections) {
            phone.command("tap " + section);
            phone.command("tap support_topic_1");
            Intent page = lastStarted();
            // The topic's page travels inline as extra_data and is only checked to contain markup.
            assertTrue(page.getStringExtra("extra_data").contains("<"));
            phone.until(5, () -> phone.top() instanceof WebViewActivity);
            WebViewActivity web = (WebViewActivity) phone.top();
            // isShown is true only if the view and all its ancestors are visible, so the page is
            // really displayed.
            assertTrue(web.findViewById(R.id.web_view).isShown());
            phone.command("back");  // the web view closes
            phone.until(5, () -> phone.top() == support);
            // A second back is needed because the topics stay open after the web view closes.
            phone.command("back");  // the section's topics close
        }
        // The tech entry is checked only through its started intent's data, without waiting for
        // the web view.
        phone.command("tap tech");
        assertTrue(lastStarted().getStringExtra("extra_data").contains("<"));
    }
}
