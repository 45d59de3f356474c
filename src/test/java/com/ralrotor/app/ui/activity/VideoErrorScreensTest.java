package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Gpu;
import stubs.host.Handset;
import stubs.host.Radios;

/** Job 9: Wi-Fi off, a hub that lost the stream and a hub out of range each lead to their screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Gpu.class})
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
        phone.act("wait 1");
        phone.act("tap video_error_btn");
        assertTrue(phone.await(10, () -> phone.top() == video));
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));

        LiveVideo.hub.fireEvent("user.video.stop", null);
        phone.tap(video.findViewById(R.id.videoSurface), 1);
        phone.act("tap day_night_toggle");
        assertTrue(phone.await(10, () -> phone.top() instanceof RetryVideoErrorActivity));
        phone.act("wait 1");
        phone.act("tap video_error_btn");
        assertTrue(phone.await(10, () -> phone.top() == video));
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));

        // The car drives off: the hub's network goes out of range and the phone leaves it.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Collections.emptyList());
        wifi.disconnect();
        assertTrue(phone.await(15, () -> phone.top() instanceof VideoEndActivity));
        TextView title = phone.top().findViewById(R.id.alert_text_title);
        assertTrue(phone.await(10, () -> title.getVisibility() == View.VISIBLE));
        assertEquals(video.getString(R.string.camera_not_found_title), title.getText().toString());
    }
}
