package com.ralrotor.app.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.ralrotor.app.PreferencesManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.host.Radios;
import stubs.host.Rig;
import stubs.web.WebStub;

/**
 * Job 24: the tasks the app schedules at its start run in PearlGcmTaskService when their alarms
 * fire. The URL store is reached through a relay that can alter the list on the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class BackgroundTasksJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static volatile boolean tamper;

    @BeforeClass public static void standIns() throws Exception {
        Rig.hub();
        WebStub web = Rig.web(tmp.getRoot());
        HttpsServer relay = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        relay.setHttpsConfigurator(new HttpsConfigurator(WebStub.sslContext()));
        relay.createContext("/", x -> {
            byte[] body;
            try (InputStream in = new URL(web.getBaseUrl() + x.getRequestURI()).openStream()) {
                body = in.readAllBytes();
            }
            if (tamper && x.getRequestURI().getPath().endsWith(".json")) body[body.length / 2] ^= 1;
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        relay.start();
        System.setProperty("ralrotor.urlstore", "https://localhost:" + relay.getAddress().getPort());
    }

    @Test public void scheduledTasksSyncTheUrlListRegisterTheHubAndCleanUpLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferencesManager prefs = PreferencesManager.getInstance(app);
        Rig.onboard();

        tamper = true;
        Rig.runTask("ralrotor-url-sync");
        assertNull("an altered list is refused", prefs.getCachedUrls());
        tamper = false;
        Rig.runTask("ralrotor-url-sync");
        assertTrue(prefs.getCachedUrls().getOtaUrl().startsWith(Rig.web.getBaseUrl()));

        // the hourly upload waits for a charging phone on an unmetered network
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Rig.runTask("ralrotor-log-upload");
        assertTrue(prefs.didCompleteRegistration());
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "accounts.json").toPath())).contains(Rig.hub.serial));

        File old = new File(app.getFilesDir(), "logs/session-20200101-000000-000.log");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 8 * 86_400_000L));
        File recent = new File(app.getFilesDir(), "logs/session-20200102-000000-000.log");
        assertTrue(recent.createNewFile() && recent.setLastModified(System.currentTimeMillis() - 6 * 86_400_000L));
        Rig.runTask("ralrotor-disklogger-cleanup");
        assertFalse("a week-old session log goes", old.exists());
        assertTrue("a recent one stays", recent.exists());
    }
}
