package com.ralrotor.app.video;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.app.ui.activity.VideoActivity;
import com.ralrotor.firemarshal.db.DatabaseManager;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.host.Handset;
import stubs.host.Radios;
import stubs.hub.HubStub;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class LiveVideoTest {
    static HubStub hub;

    @BeforeClass
    public static void startHub() throws Exception {
        System.setProperty("hub.address", "127.0.66.5");
        System.setProperty("hub.host", "127.0.66.5");
        hub = new HubStub();
        hub.start();
    }

    @Test
    public void liveVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Handset phone = new Handset();
        DatabaseManager.getHubDao(app).addHub("C0:EE:00:00:00:01", hub.beaconUuid, hub.ssid, hub.password).toBlocking().first();
        HubManager hubs = HubManager.getSharedInstance(app);
        hubs.setPrimaryHub(hubs.getHubByUuid(hub.beaconUuid).toBlocking().first());
        PreferencesManager.getInstance(app).setDidCompleteOnboarding(true);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));

        phone.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        phone.act("wait 1");
        VideoActivity video = (VideoActivity) phone.top();
        RalroTorGLSurfaceView surface = video.findViewById(R.id.videoSurface);
        surface.getRenderer().onSurfaceCreated(null, null);
        assertTrue(phone.await(30, () -> surface.getRenderer().isDrawingEnabled()));
    }
}
