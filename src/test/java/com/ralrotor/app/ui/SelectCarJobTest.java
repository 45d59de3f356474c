package com.ralrotor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Radios;
import stubs.host.Rig;

/**
 * Job 19: the developer's Select car screen switches the primary hub and deletes hubs; deleting
 * the last one sends the app back to onboarding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class SelectCarJobTest {
    @BeforeClass public static void hub() throws Exception {
        Rig.hub();
    }

    /** The row of the hub list showing this Wi-Fi name. */
    private static View row(RecyclerView list, String ssid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (ssid.contentEquals(((TextView) row.findViewById(R.id.hub_name)).getText())) return row;
        }
        throw new AssertionError("no row for " + ssid);
    }

    private static void delete(RecyclerView list, String ssid) {
        row(list, ssid).findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test public void switchesTheHubThenDeletesBothHubs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubManager.Hub first = Rig.onboard();
        DatabaseManager.getHubDao(app).addHub("C0:EE:00:00:00:02", "BEACON-2", "HUB-2", "secret2").toBlocking().first();
        PreferencesManager prefs = PreferencesManager.getInstance(app);

        DeveloperPreferenceActivity dev = Robolectric.setupActivity(DeveloperPreferenceActivity.class);
        Rig.tap(dev, dev.getString(R.string.select_car));
        RecyclerView list = dev.findViewById(R.id.hub_items_list);
        Rig.until(() -> list.getChildCount() == 2, 10);

        row(list, "HUB-2").findViewById(R.id.switch_hub).performClick();
        assertEquals("BEACON-2", prefs.getPrimaryHubBeaconUuid());
        WifiManager wifi = app.getSystemService(WifiManager.class);
        Rig.until(() -> wifi.getConnectionInfo().getSupplicantState() == SupplicantState.DISCONNECTED, 5);

        delete(list, "HUB-2");
        Rig.until(() -> first.bleBeaconUuid.equals(prefs.getPrimaryHubBeaconUuid()) && list.getChildCount() == 1, 10);

        delete(list, first.wifiSsid);
        Rig.until(dev::isFinishing, 10);
        assertEquals(102, shadowOf(dev).getResultCode());
        assertFalse(com.ralrotor.app.PreferencesManager.getInstance(app).didCompleteOnboarding());
    }
}
