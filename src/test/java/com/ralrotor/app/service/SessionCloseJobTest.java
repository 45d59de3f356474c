/*
 * Brings the phone from the hub's video to the settings screen, then lets simulated time pass and
 * checks the end state of closing the session. The checks are that the supplicant state falls to
 * DISCONNECTED, that HubConnectionService is gone, that the service-start log holds the three
 * upload and registration tags, and that no activity is left on top.
 */
package com.ralrotor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.app.ui.activity.VideoActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Gpu;
import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * When the last screen of the app stops, HubConnectionService closes the hub session
 * (leaves the hub's Wi-Fi, schedules the uploads), and eight minutes later ResetAppReceiver closes
 * the screens left behind.
 */
@RunWith(Phone.Runner.class)
public class SessionCloseJobTest {
    @BeforeClass public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test public void leavingTheAppClosesTheHubSessionThenResetsTheApp() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        WifiManager wifi = phone.app.getSystemService(WifiManager.class);
        phone.launch();
        // The frame count has to pass ten, so the wait covers pictures arriving and not only the
        // screen opening.
        phone.until("the hub's video", 20, () -> phone.top() instanceof VideoActivity && Gpu.pictures() > 10);
        phone.command("tap videoSurface");
        phone.command("tap settings_btn");
        phone.until("settings", 5, () -> phone.top() instanceof SettingsPreferenceActivity);
        // Baseline: Wi-Fi is connected while a screen is up, so the later DISCONNECTED follows
        // from the close.
        assertEquals(SupplicantState.COMPLETED, wifi.getConnectionInfo().getSupplicantState());

        // Nine minutes pass both the session close and the eight-minute reset, so every check
        // below sees the state after both.
        phone.command("sleep 9");
        phone.until("the hub's Wi-Fi left", 5, () -> wifi.getConnectionInfo().getSupplicantState() == SupplicantState.DISCONNECTED);
        assertNull("the session's service stopped itself", phone.service(HubConnectionService.class));
        Set<String> tasks = new HashSet<>();
        // Only starts carrying a tag extra count, and the set folds repeated schedules of one task
        // into a single entry.
        for (Intent start : phone.serviceStarted) if (start.getStringExtra("tag") != null) tasks.add(start.getStringExtra("tag"));
        // The set's contents are the failure message, showing which tags did arrive.
        assertTrue(tasks.toString(), tasks.contains("ralrotor-hub-reg") && tasks.contains("ralrotor-app-log-upload")
                && tasks.contains("ralrotor-crash-upload"));
        assertNull("the reset closed the screens left behind", phone.top());
    }
}
