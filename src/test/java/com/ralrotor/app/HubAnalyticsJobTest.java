/*
 * Runs one simulated phone through onboarding, a short app video stream and a crash on a
 * background thread. It checks three things in order: analytics appear in the hub's log directory,
 * the local EscargotLogs table then empties, and the session log records the uncaught exception
 * with its message. The hub log directory is a temporary folder made once per class and passed on
 * through a system property before TestPhone.standIns runs.
 */
package com.ralrotor.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * The analytics events the app keeps in its EscargotLogs table are sent to the hub's
 * logger (escargot, port 17144) when a video stream stops, and leave the table once sent; a crash
 * closes the session log on it.
 */
@RunWith(Phone.Runner.class)
public class HubAnalyticsJobTest {
    /**
     * Shared by the setup and the test; the analytics file is read from inside it.
     */
    private static Path hubLogs;

    @BeforeClass
    public static void standIns() throws Exception {
        hubLogs = Files.createTempDirectory("hublogs");
        // Set before standIns is called, so the property is already in place for whatever that
        // call starts.
        System.setProperty("hub.log.dir", hubLogs.toString());
        TestPhone.standIns();
    }

    @Test
    public void analyticsReachTheHubLoggerWhenAStreamStops() throws Exception {
        TestPhone phone = new TestPhone();
        Application app = phone.app;
        HubManager.Hub hub = phone.onboard();
        // Installed before the launch so that the app's handler has a default handler to wrap.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});  // the platform's, which the app's handler wraps
        phone.launch(new Intent(app, SettingsPreferenceActivity.class));  // a session start logs the device info

        // An opaque token; passing the same object to stopStream names the stream to stop.
        Object client = new Object();
        // A one-element array lets the lambda store the emitted result; it stays null until the
        // subscription emits, which the next line polls for.
        Result[] started = new Result[1];
        hub.startStream(VideoStream.App, HubFrame.createFrameWithUserAdjustmentsAndFOV(HubFrame.Type.DefaultPortrait, app, false),
                new SurfaceDecoder(new Surface(new SurfaceTexture(0))), new VideoStallMonitor.OnVideoStallListener() {
                    @Override public void onStallStart(VideoStallMonitor m) {}
                    @Override public void onStallEnd(VideoStallMonitor m) {}
                    @Override public void onDeepStallStart(VideoStallMonitor m) {}
                }, client).subscribe(r -> started[0] = r);
        phone.until(20, () -> started[0] != null);
        assertTrue(started[0].isSuccessful());
        // Sending happens asynchronously after the stop, so the checks below poll instead of
        // reading at once.
        hub.stopStream(client);

        File log = new File(hubLogs.toFile(), "app_droid_analytics.log");
        // DeviceInfo is the event logged by the session start triggered by the launch above, so
        // its presence shows the queued events were sent.
        phone.until(20, () -> log.isFile() && new String(Files.readAllBytes(log.toPath())).contains("DeviceInfo"));
        // Polled only after the file holds the events: an empty table then means the sent rows
        // were removed, not that nothing was queued.
        phone.until(10, () -> DatabaseManager.getEscargotLogsDao(app).getAllEscargotLogs().toBlocking().first().isEmpty());

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("decoder gone");
        });
        crashing.start();
        // Joining waits until the thread has died and its uncaught-exception handling has run,
        // before the session log is read.
        crashing.join();
        // Takes the first file the logger lists as the session that the crash closed.
        File session = DiskLogger.getSharedInstance(app).getLogFiles().get(0);
        String closed = new String(Files.readAllBytes(session.toPath()));
        assertTrue(closed, closed.contains("Uncaught exception, stopping session") && closed.contains("decoder gone"));
    }
}
