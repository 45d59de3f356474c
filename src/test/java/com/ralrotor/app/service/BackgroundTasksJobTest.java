package com.ralrotor.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.log.AppLogUploadManager;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;
import stubs.web.WebStub;

/**
 * The tasks the app schedules at its start run in PearlGcmTaskService when their alarms
 * fire. The URL store is reached through a relay that can alter the list on the way.
 */
@RunWith(Phone.Runner.class)
public class BackgroundTasksJobTest {
    private static volatile boolean tamper;

    @BeforeClass public static void standIns() throws Exception {
        TestPhone.standIns();
        HttpsServer relay = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        relay.setHttpsConfigurator(new HttpsConfigurator(WebStub.sslContext()));
        relay.createContext("/", x -> {
            byte[] body;
            try (InputStream in = new URL(TestPhone.web.getBaseUrl() + x.getRequestURI()).openStream()) {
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
        TestPhone phone = new TestPhone();
        phone.onboard();
        PreferencesManager prefs = PreferencesManager.getInstance(phone.app);

        // the daily URL sync
        tamper = true;
        phone.command("sleep 1441");
        assertNull("an altered list is refused", prefs.getCachedUrls());
        tamper = false;
        phone.command("sleep 1440");
        assertTrue(prefs.getCachedUrls().getOtaUrl().startsWith(TestPhone.web.getBaseUrl()));

        // the hourly upload waits for a charging phone on an unmetered network: at home, the car's
        // hub out of range, the phone's home Wi-Fi
        assertFalse(prefs.didCompleteRegistration());
        phone.command("power on");
        phone.command("hub away");
        phone.command("sleep 61");
        assertFalse("on mobile data it waits", prefs.didCompleteRegistration());
        phone.command("wifi home on");
        phone.command("sleep 61");
        assertTrue(prefs.didCompleteRegistration());
        try (InputStream in = new URL(TestPhone.web.getBaseUrl() + "/accounts/api/hubs").openStream()) {
            assertTrue(new String(in.readAllBytes()).contains(TestPhone.hub.serial));
        }
        // that run had no log to send; one queued later on mobile data waits for the next run at home
        File uploads = new File(TestPhone.webData, "logs");
        phone.command("wifi home off");
        AppLogUploadManager.Companion.getSharedInstance(phone.app).addItem("Queued", "after an empty run", Collections.emptyList());
        phone.command("wait 5");
        assertEquals(0, uploads.list().length);
        phone.command("wifi home on");
        phone.command("sleep 61");
        assertEquals(1, uploads.list().length);

        // the weekly clean-up
        File old = new File(phone.app.getFilesDir(), "logs/session-20200101-000000-000.log");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 8 * 86_400_000L));
        File recent = new File(phone.app.getFilesDir(), "logs/session-20200102-000000-000.log");
        assertTrue(recent.createNewFile() && recent.setLastModified(System.currentTimeMillis() - 6 * 86_400_000L));
        phone.command("sleep " + 7 * 1440);
        assertFalse("a week-old session log goes", old.exists());
        assertTrue("a recent one stays", recent.exists());
    }
}
