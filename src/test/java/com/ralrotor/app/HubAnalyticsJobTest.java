package com.ralrotor.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;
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

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Radios;
import stubs.host.Rig;

/**
 * Job 29: the analytics events the app keeps in its EscargotLogs table are sent to the hub's
 * logger (escargot, port 17144) when a video stream stops, and leave the table once sent; a crash
 * closes the session log on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class HubAnalyticsJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void hub() throws Exception {
        System.setProperty("hub.log.dir", tmp.getRoot().getPath());
        Rig.hub();
    }

    @Test public void analyticsReachTheHubLoggerWhenAStreamStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HubManager.Hub hub = Rig.onboard();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});  // the platform's, which the app's handler wraps
        Robolectric.setupActivity(SettingsPreferenceActivity.class);  // a session start logs the device info

        Object client = new Object();
        Result[] started = new Result[1];
        hub.startStream(VideoStream.App, HubFrame.createFrameWithUserAdjustmentsAndFOV(HubFrame.Type.DefaultPortrait, app, false),
                new SurfaceDecoder(new Surface(new SurfaceTexture(0))), new VideoStallMonitor.OnVideoStallListener() {
                    @Override public void onStallStart(VideoStallMonitor m) {}
                    @Override public void onStallEnd(VideoStallMonitor m) {}
                    @Override public void onDeepStallStart(VideoStallMonitor m) {}
                }, client).subscribe(r -> started[0] = r);
        Rig.until(() -> started[0] != null, 20);
        assertTrue(started[0].isSuccessful());
        hub.stopStream(client);

        File log = new File(tmp.getRoot(), "app_droid_analytics.log");
        Rig.until(() -> log.isFile() && new String(Files.readAllBytes(log.toPath())).contains("DeviceInfo"), 20);
        Rig.until(() -> DatabaseManager.getEscargoLogsDao(app).getAllEscargoLogs().toBlocking().first().isEmpty(), 10);

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("decoder gone");
        });
        crashing.start();
        crashing.join();
        File session = DiskLogger.getSharedInstance(app).getLogFiles().get(0);
        String closed = new String(Files.readAllBytes(session.toPath()));
        assertTrue(closed, closed.contains("Uncaught exception, stopping session") && closed.contains("decoder gone"));
    }
}
