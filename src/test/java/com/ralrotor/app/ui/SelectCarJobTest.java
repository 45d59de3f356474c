package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * The developer's Select car screen switches the primary hub and deletes hubs; deleting
 * the last one sends the app back to onboarding.
 */
@RunWith(Phone.Runner.class)
public class SelectCarJobTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    /** The row of the hub list showing this Wi-Fi name. */
    private static View row(RecyclerView list, String ssid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.contentEquals(((TextView) row.findViewById(R.id.hub_name)).getText())) return row;
        }
        throw new AssertionError("no row for " + ssid);
    }

    private static void delete(TestPhone phone, RecyclerView list, String ssid) throws Exception {
        phone.tap(row(list, ssid).findViewById(R.id.delete_icon), 1);
        phone.command("tap button1");  // the dialog's positive button
    }

    @Test
    public void switchesTheHubThenDeletesBothHubs() throws Exception {
        TestPhone phone = new TestPhone();
        HubManager.Hub first = phone.onboard();
        phone.addHub("C0:EE:00:00:00:02", "BEACON-2", "HUB-2", "secret2");
        PreferencesManager prefs = PreferencesManager.getInstance(phone.app);

        // Unlocked before the app starts: the unlock's restart opens the video screen, which would
        // first update the hub's old firmware and stream from the hub this test switches away from.
        com.ralrotor.app.PreferencesManager.getInstance(phone.app).setDevSettingsUnlocked(true);
        DeveloperPreferenceActivity dev = phone.developerSettings();
        phone.command("scroll " + dev.getString(R.string.select_car));
        phone.command("tap " + dev.getString(R.string.select_car));
        RecyclerView list = dev.findViewById(R.id.hub_items_list);
        phone.until(10, () -> list.getChildCount() == 2);

        phone.tap(row(list, "HUB-2").findViewById(R.id.switch_hub), 1);
        assertEquals("BEACON-2", prefs.getPrimaryHubBeaconUuid());
        WifiManager wifi = phone.app.getSystemService(WifiManager.class);
        phone.until(5, () -> wifi.getConnectionInfo().getSupplicantState() == SupplicantState.DISCONNECTED);

        delete(phone, list, "HUB-2");
        phone.until(10, () -> first.bleBeaconUuid.equals(prefs.getPrimaryHubBeaconUuid()) && list.getChildCount() == 1);

        delete(phone, list, first.wifiSsid);
        phone.until(10, dev::isFinishing);
        assertEquals(102, shadowOf(dev).getResultCode());
        assertFalse(com.ralrotor.app.PreferencesManager.getInstance(phone.app).didCompleteOnboarding());
    }
}
