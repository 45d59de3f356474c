package com.ralrotor.app.ui.activity;

import android.app.Application;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.robolectric.RuntimeEnvironment;

import stubs.host.Handset;
import stubs.hub.HubStub;

/**
 * Live video as the app reaches it after onboarding: the hub stand-in on a loopback address of
 * the test class's own, with the firmware onboarding's update leaves, stored as the primary hub.
 */
final class LiveVideo {
    static HubStub hub;
    private static FileLock sink;

    /** Before the app's classes load: the hub on that address, the app's hub setting pointing at it. */
    static HubStub startHub(String address) throws Exception {
        // The phone's video sink has a fixed UDP port (9501), so one test JVM on this machine at
        // a time plays video: the lock is held until this JVM ends.
        sink = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "ralrotor-video-sink.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        System.setProperty("hub.address", address);
        System.setProperty("hub.host", address);
        System.setProperty("hub.fw.number", "218");
        hub = new HubStub();
        hub.start();
        return hub;
    }

    /** The hub stored as onboarding leaves it, and the app opened from the launcher. */
    static VideoActivity open(Handset phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.getHubDao(app).addHub(phone.hubMac(), hub.beaconUuid, hub.ssid, hub.password).toBlocking().first();
        HubManager hubs = HubManager.getSharedInstance(app);
        hubs.setPrimaryHub(hubs.getHubByUuid(hub.beaconUuid).toBlocking().first());
        PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);

        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return (VideoActivity) phone.top();
    }

    /** Video on the screen: the first usable frame has turned drawing on. */
    static boolean playing(VideoActivity video) {
        RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
        return surface.getRenderer().isDrawingEnabled();
    }
}
