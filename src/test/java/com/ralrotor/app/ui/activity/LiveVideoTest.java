package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.Gpu;
import stubs.host.Handset;
import stubs.host.Radios;

/** Job 5: the launcher opens live video; the hub's frames reach the decoder and its surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Gpu.class})
public class LiveVideoTest {
    @BeforeClass
    public static void hub() throws Exception {
        LiveVideo.startHub("127.0.66.5");
    }

    @Test
    public void launcherShowsTheHubsVideo() throws Exception {
        Handset phone = new Handset();
        VideoActivity video = LiveVideo.open(phone);
        assertTrue(phone.await(20, () -> Gpu.pictures() > 10));
        assertTrue(LiveVideo.playing(video));
        assertTrue(phone.top() == video);
    }
}
