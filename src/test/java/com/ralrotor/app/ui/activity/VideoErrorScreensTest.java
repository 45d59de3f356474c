package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Handset;
import stubs.host.Radios;

/** Job 9: Wi-Fi off and a hub that lost the stream lead to their screens, and each leads back to video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class VideoErrorScreensTest {
    @BeforeClass
    public static void hub() throws Exception {
        LiveVideo.startHub("127.0.66.9");
    }

    @Test
    public void errorScreensLeadBackToVideo() throws Exception {
        Handset phone = new Handset();
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).setWifiEnabled(false);
        VideoActivity video = LiveVideo.open(phone);
        assertTrue(phone.await(20, () -> phone.top() instanceof WifiDisabledActivity));
        phone.act("tap video_error_btn");
        assertTrue(phone.await(5, () -> phone.top() == video));
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));

        LiveVideo.hub.fireEvent("user.video.stop", null);
        phone.tap(video.findViewById(com.ralrotor.app.R.id.videoSurface), 1);
        phone.act("tap day_night_toggle");
        assertTrue(phone.await(10, () -> phone.top() instanceof RetryVideoErrorActivity));
        phone.act("tap video_error_btn");
        assertTrue(phone.await(5, () -> phone.top() == video));
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));
    }
}
