package com.ralrotor.app.ui.settings;

import static com.ralrotor.app.ui.settings.Screens.open;
import static com.ralrotor.app.ui.settings.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static stubs.host.OnboardedPhone.hub;
import static stubs.host.OnboardedPhone.until;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.AboutSettingsActivity;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.fragment.settings.about.AboutSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment1;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.host.OnboardedPhone;
import stubs.host.Radios;

/** About (job 14) from Settings: the hub's firmware and battery, its passcode, connecting another phone. */
@RunWith(OnboardedPhone.Runner.class)
@Config(shadows = Radios.Wifi.class)
public class AboutSettingsTest {
    @Test
    public void aboutShowsTheHubCopiesThePasscodeAndGuidesAnotherPhone() throws Exception {
        OnboardedPhone.onboard();
        SettingsPreferenceActivity settings = Robolectric.setupActivity(SettingsPreferenceActivity.class);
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
        activity.showConnectAnotherPhone2();  // nothing in the app opens this second page: it only has to inflate
        assertTrue(shown(activity) instanceof ConnectAnotherPhoneFragment2);
    }
}
