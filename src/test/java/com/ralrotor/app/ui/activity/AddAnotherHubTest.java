/*
 * Sets up the app's state directly instead of onboarding through the UI: one hub row in the
 * database made primary, onboarding marked done, developer settings unlocked and location
 * permission granted. It then opens settings and steps through each screen of adding a hub,
 * waiting for the fragment it expects before sending that screen's command. It ends with
 * VideoActivity on top and reads the primary hub and the hub count back through HubManager.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubs.host.TestPhone.hub;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.ui.fragment.AddAnotherHubListFragment;
import com.ralrotor.app.ui.fragment.intro.EnterPasswordFragment;
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment;
import com.ralrotor.app.ui.fragment.ota.ConclusionFragment;
import com.ralrotor.app.ui.fragment.settings.developer.DeveloperPreferenceFragment;
import com.ralrotor.app.ui.fragment.settings.developer.SelectCarDeveloperFragment;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * A phone onboarded to a hub elsewhere adds the hub in range from the developer menu's
 * "set up new hub" (the settings row for it is hidden): scan, connect, passcode, firmware update,
 * and the new hub becomes the primary one beside the first.
 */
@RunWith(Phone.Runner.class)
public class AddAnotherHubTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void secondHubIsAddedAndMadePrimary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubManager hubs = HubManager.getSharedInstance(app);
        // toBlocking().first() waits for the insert to finish, so the lookup by UUID on the next
        // line finds the row.
        DatabaseManager.getHubDao(app).addHub("C0:EE:00:00:00:01", "5E0C8A40-0000-4000-8000-000000000001",
                "HUB-0001", "passcode0001").toBlocking().first();
        hubs.setPrimaryHub(hubs.getHubByUuid("5E0C8A40-0000-4000-8000-000000000001").toBlocking().first());
        PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);
        PreferencesManager.getInstance(app).setDevSettingsUnlocked(true);
        // Granted on the application's shadow, so permission checks during this run see it as
        // already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);  // allowed at the first onboarding

        TestPhone phone = new TestPhone();
        phone.launch(new Intent(app, SettingsPreferenceActivity.class));
        // Gives the settings screen a moment to start before the first tap.
        phone.command("wait 1");
        phone.command("tap Developer");
        // Each onScreen call names the fragment expected next and the command to send on it, so a
        // wrong screen stops the test at that step.
        phone.onScreen(DeveloperPreferenceFragment.class, "tap Select car");
        phone.onScreen(SelectCarDeveloperFragment.class, "tap setup_new_hub");
        phone.onScreen(WifiBtInfoFragment.class, "tap btn_next");
        phone.onScreen(AddAnotherHubListFragment.class, "tap hub_name");
        phone.onScreen(EnterPasswordFragment.class, "type password_text " + hub.password);
        phone.command("tap btn_next");
        phone.onScreen(ConclusionFragment.class, "tap btn_next");
        phone.until(10, () -> phone.top() instanceof VideoActivity);
        assertEquals(hub.ssid, hubs.getPrimaryHub().toBlocking().first().wifiSsid);
        // Two rows, the seeded hub and the added one, so adding kept the first.
        assertEquals(2, hubs.getAllHubs().toBlocking().first().size());
    }
}
