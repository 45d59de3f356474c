package com.ralrotor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.host.Radios;
import stubs.host.Rig;

/**
 * Job 25: when the last screen of the app stops, HubConnectionService closes the hub session
 * (leaves the hub's Wi-Fi, schedules the uploads), and eight minutes later ResetAppReceiver closes
 * the screens left behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class SessionCloseJobTest {
    @BeforeClass public static void hub() throws Exception {
        Rig.hub();
    }

    @Test public void leavingTheAppClosesTheHubSessionThenResetsTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rig.onboard();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        assertEquals(SupplicantState.COMPLETED, wifi.getConnectionInfo().getSupplicantState());

        ActivityController<SettingsPreferenceActivity> settings = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup();
        settings.pause().stop();
        Service service = Rig.startedService();
        Rig.until(() -> shadowOf(service).isStoppedBySelf(), 10);
        Rig.until(() -> wifi.getConnectionInfo().getSupplicantState() == SupplicantState.DISCONNECTED, 5);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Set<String> tasks = new HashSet<>();
        ShadowAlarmManager.ScheduledAlarm reset = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String tag = shadowOf(alarm.operation).getSavedIntent().getStringExtra("tag");
            if (tag != null) tasks.add(tag);
            if (ResetAppReceiver.ACTION_RESET_APP.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) reset = alarm;
        }
        assertTrue(tasks.toString(), tasks.contains("ralrotor-hub-reg") && tasks.contains("ralrotor-app-log-upload")
                && tasks.contains("ralrotor-crash-upload"));

        alarms.fireAlarm(reset);
        Rig.until(() -> settings.get().isFinishing(), 5);
    }
}
