package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.VideoFragment;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.hub.HubManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.Gpu;
import stubs.host.Handset;
import stubs.host.Radios;

/** Job 6: night mode, wide view, tilt and stop, tapped on the live video and carried out by the hub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Gpu.class})
public class VideoControlsTest {
    @BeforeClass
    public static void hub() throws Exception {
        LiveVideo.startHub("127.0.66.6");
    }

    @Test
    public void controlsChangeTheHubsVideo() throws Exception {
        Handset phone = new Handset();
        VideoActivity video = LiveVideo.open(phone);
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));
        VideoFragment fragment = (VideoFragment) video.getSupportFragmentManager().findFragmentById(R.id.videoFragment);
        PreferencesManager prefs = PreferencesManager.getInstance(video);

        phone.tap(video.findViewById(R.id.videoSurface), 1);
        phone.act("tap day_night_toggle");
        assertTrue(phone.await(10, prefs::getNightMode));
        int before = Gpu.pictures();
        assertTrue(phone.await(10, () -> Gpu.pictures() > before + 5));
        assertTrue(fragment.getFeedbackData().getHubFrame().getNightMode());

        phone.act("tap wide_toggle");
        HubFrame frame = fragment.getFeedbackData().getHubFrame();
        assertTrue(phone.await(10, () -> frame.getUserAdjustablePanel().type == HubPanel.PanelType.Portrait110));

        phone.act("tap pan_toggle");
        double vpan = frame.getUserAdjustablePanel().getVpan();
        View up = video.findViewById(R.id.ptz_adjust_up);
        assertTrue(phone.await(10, () -> up.getVisibility() == View.VISIBLE));
        phone.act("tap ptz_adjust_up");
        assertTrue(phone.await(10, () -> frame.getUserAdjustablePanel().getVpan() > vpan));
        phone.act("tap pan_toggle");

        phone.tap(video.findViewById(R.id.videoSurface), 2);
        assertTrue(phone.await(10, () -> phone.top() instanceof VideoEndActivity));
        HubManager.Hub hub = HubManager.getSharedInstance(video).getPrimaryHub().toBlocking().first();
        assertTrue(phone.await(10, () -> !hub.isStreaming()));
        int stopped = Gpu.pictures();
        phone.act("wait 1");
        assertEquals(stopped, Gpu.pictures());
    }
}
