package com.ralrotor.app.ui.settings;

import static com.ralrotor.app.ui.settings.Screens.open;
import static com.ralrotor.app.ui.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.OnboardedPhone.until;
import static stubs.host.TestPhone.hub;

import android.content.ClipboardManager;
import android.content.Context;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.host.OnboardedPhone;
import stubs.host.Radios;
import stubs.host.TestPhone;

/** About (job 14) from Settings: the hub's firmware and battery, its passcode, connecting another phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class AboutSettingsTest {
    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    @Test
    public void aboutShowsTheHubCopiesThePasscodeAndGuidesAnotherPhone() throws Exception {
        OnboardedPhone.onboard();
        SettingsPreferenceActivity settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
        // The firmware numbers come from what the app last read from the hub: here Settings' battery query.
        ImageView batteryIcon = settings.findViewById(R.id.battery_icon);
        until(() -> shadowOf(batteryIcon.getDrawable()).getCreatedFromResId() != R.drawable.ic_set_battery_uk);
        AboutSettingsActivity activity = open(settings, R.id.about, AboutSettingsActivity.class);
        until(() -> shown(activity) instanceof AboutSettingsFragment);
        View about = shown(activity).getView();
        TextView battery = about.findViewById(R.id.battery_percentage);
        until(() -> "80%".contentEquals(battery.getText()));
        assertEquals("100", ((TextView) about.findViewById(R.id.hub_fw)).getText().toString());
        assertEquals("40", ((TextView) about.findViewById(R.id.rsm_fw)).getText().toString());
        assertEquals(hub.ssid, ((TextView) about.findViewById(R.id.wifi_name_tv)).getText().toString());

        about.findViewById(R.id.passcode_text).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hub.password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.passcode_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        about.findViewById(R.id.connect_another_phone).performClick();
        assertTrue(shown(activity) instanceof ConnectAnotherPhoneFragment1);
        shown(activity).getView().findViewById(R.id.btn_next).performClick();
        assertTrue(shown(activity) instanceof ConnectAnotherPhoneFragment2);

        // With a second car's hub the hubs are listed, newest first, each opening its own page.
        DatabaseManager.getHubDao(activity).addHub("C0:EE:00:00:00:02", "SECOND-BEACON", "HUB-2", "pass2").toBlocking().first();
        AboutSettingsActivity list = open(settings, R.id.about, AboutSettingsActivity.class);
        until(() -> shown(list) instanceof AboutListFragment);
        RecyclerView hubs = shown(list).getView().findViewById(R.id.about_hub_list);
        until(() -> hubs.getAdapter().getItemCount() == 2);
        hubs.measure(0, 0);
        hubs.layout(0, 0, 1080, 1920);
        View row = hubs.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(list.getString(R.string.intro_content_product) + " 1",
                ((TextView) row.findViewById(R.id.hub_name_text_view)).getText().toString());
        row.performClick();
        until(() -> shown(list) instanceof AboutSettingsFragment);
    }
}
