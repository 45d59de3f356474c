package com.ralrotor.app.ui.activity;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.os.SystemClock;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLRenderer;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.host.Handset;
import stubs.hub.HubStub;

/**
 * Live video as the app reaches it after onboarding: the hub stand-in on a loopback address of
 * the test class's own (hub firmware as onboarding's update leaves it), the phone's H.264 decoder
 * (each picture passed on to the output surface and counted), and the GPU's part that this
 * machine lacks: a GL thread that makes the renderer's surface and draws frames.
 */
final class LiveVideo {
    static final AtomicInteger decoded = new AtomicInteger();
    static volatile boolean toSurface;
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

    /** The phone with its decoder, the hub stored as onboarding leaves it, and the app opened from the launcher. */
    static VideoActivity open(Handset phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 17, 1 << 17,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        int i = in.position();
                        while (i < in.limit() - 1 && in.get(i) == 0) i++;
                        if (i < in.limit() - 1 && (in.get(i + 1) & 0x1f) != 7) decoded.incrementAndGet();  // a picture, not SPS/PPS
                        out.put(in);
                    }

                    @Override public void onConfigured(android.media.MediaFormat f, android.view.Surface s,
                            android.media.MediaCrypto c, int flags) {
                        toSurface = s != null;
                    }
                }));
        DatabaseManager.getHubDao(app).addHub(phone.hubMac(), hub.beaconUuid, hub.ssid, hub.password).toBlocking().first();
        HubManager hubs = HubManager.getSharedInstance(app);
        hubs.setPrimaryHub(hubs.getHubByUuid(hub.beaconUuid).toBlocking().first());
        PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);

        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        VideoActivity video = (VideoActivity) phone.top();
        RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
        gpu(video, surface.getRenderer(), surface);
        return video;
    }

    /** Video on the screen: the first usable frame has turned drawing on. */
    static boolean playing(VideoActivity video) {
        RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
        return surface.getRenderer().isDrawingEnabled();
    }

    /**
     * The GL thread: while the activity is resumed it draws a frame every 33 ms; each time the
     * activity resumes it makes the renderer's surface anew, as GLSurfaceView does after a pause.
     */
    private static void gpu(VideoActivity video, RalroTorGLRenderer renderer, RalroTorGLSurfaceView view) {
        Thread gl = new Thread(() -> {
            boolean live = false;
            while (!video.isDestroyed()) {
                boolean resumed = video.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
                try {
                    if (resumed && !live && view.getHeight() > 0) {
                        renderer.onSurfaceCreated(null, null);
                        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
                        live = true;
                    }
                    if (live) renderer.onDrawFrame(null);
                } catch (RuntimeException e) {
                    // the renderer's frame capture reads a direct buffer's array, which Android
                    // has and this JVM does not
                }
                if (!resumed) live = false;
                SystemClock.sleep(33);
            }
        }, "GLThread");
        gl.setDaemon(true);
        gl.start();
    }
}
