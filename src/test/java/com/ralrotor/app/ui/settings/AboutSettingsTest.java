/*
 * Opens About from Settings after onboarding. It checks the hub's battery, firmware numbers and
 * Wi-Fi name, that tapping the passcode copies it to the clipboard with a toast, and the two
 * connect-another-phone screens. It then adds a second hub to the database and reopens About,
 * which must now list both hubs newest first, with each row opening its hub's page. Settings is
 * kept as the activity to return to, and About is finished and reopened so it reloads the hub
 * list.
 */
package com.ralrotor.app.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.TestPhone.hub;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.AboutSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.about.AboutListFragment;
import com.ralrotor.app.ui.fragment.settings.about.AboutSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment1;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment2;
import com.ralrotor.firemarshal.db.DatabaseManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** About from Settings: the hub's firmware and battery, its passcode, connecting another phone. */
@RunWith(Phone.Runner.class)
public class AboutSettingsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void aboutShowsTheHubCopiesThePasscodeAndGuidesAnotherPhone() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch(new Intent(phone.app, SettingsPreferenceActivity.class));
        SettingsPreferenceActivity settings = (SettingsPreferenceActivity) phone.top();
        // The firmware numbers come from what the app last read from the hub: here Settings' battery query.
        ImageView batteryIcon = settings.findViewById(R.id.battery_icon);
        // The battery icon leaves its ic_set_battery_uk resource only when the battery query
        // answers, which About's numbers then depend on.
        phone.until(20, () -> shadowOf(batteryIcon.getDrawable()).getCreatedFromResId() != R.drawable.ic_set_battery_uk);
        phone.command("tap about");
        phone.until(5, () -> phone.top() instanceof AboutSettingsActivity);
        AboutSettingsActivity activity = (AboutSettingsActivity) phone.top();
        phone.until(20, () -> phone.screen() instanceof AboutSettingsFragment);
        View about = phone.screen().getView();
        TextView battery = about.findViewById(R.id.battery_percentage);
        // contentEquals compares the CharSequence text directly, without converting it to a String
        // first.
        phone.until(20, () -> "80%".contentEquals(battery.getText()));
        assertEquals("100", ((TextView) about.findViewById(R.id.hub_fw)).getText().toString());
        assertEquals("40", ((TextView) about.findViewById(R.id.rsm_fw)).getText().toString());
        assertEquals(hub.ssid, ((TextView) about.findViewById(R.id.wifi_name_tv)).getText().toString());

        // Tapping the passcode text copies it; both the clip's first item and the latest toast are
        // checked.
        phone.command("tap passcode_text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hub.password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.passcode_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        phone.command("tap connect_another_phone");
        // Each step is checked right away with no wait, so the fragment swap is expected to be
        // done when the command returns.
        assertTrue(phone.screen() instanceof ConnectAnotherPhoneFragment1);
        phone.command("tap btn_next");
        assertTrue(phone.screen() instanceof ConnectAnotherPhoneFragment2);

        // With a second car's hub the hubs are listed, newest first, each opening its own page.
        DatabaseManager.getHubDao(activity).addHub("C0:EE:00:00:00:02", "SECOND-BEACON", "HUB-2", "pass2").toBlocking().first();
        // Finishing About returns to the Settings activity captured earlier; tapping about again
        // builds a fresh screen.
        activity.finish();
        phone.until(5, () -> phone.top() == settings);
        phone.command("tap about");
        phone.until(5, () -> phone.top() instanceof AboutSettingsActivity);
        AboutSettingsActivity list = (AboutSettingsActivity) phone.top();
        phone.until(20, () -> phone.screen() instanceof AboutListFragment);
        RecyclerView hubs = phone.screen().getView().findViewById(R.id.about_hub_list);
        // The count of 2 covers the onboarded hub and the one just added.
        phone.until(20, () -> hubs.getAdapter().getItemCount() == 2);
        // RecyclerView creates view holders only after measure and layout, so without these calls
        // findViewHolderForAdapterPosition would return null.
        hubs.measure(0, 0);
        hubs.layout(0, 0, 1080, 1920);
        // Position 1 is the older, onboarded hub, because the list is newest first.
        View row = hubs.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(list.getString(R.string.intro_content_product) + " 1",
                ((TextView) row.findViewById(R.id.hub_name_text_view)).getText().toString());
        // Clicking the row must open that hub's AboutSettingsFragment.
        row.performClick();
        phone.until(20, () -> phone.screen() instanceof AboutSettingsFragment);
    }
}
