/*
 * Checks three routes away from the video and back. With Wi-Fi off, launching leads to
 * WifiDisabledActivity. With the hub's video stopped, a control tap leads to
 * RetryVideoErrorActivity. With the hub's network gone from scans and Wi-Fi disconnected, the
 * video ends on VideoEndActivity under the camera-not-found title. Each error screen's button must
 * return to the same VideoActivity, which plays again. Last, the retry screen is launched directly
 * to check that it shows the title passed in its intent.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Wi-Fi off, a hub that lost the stream and a hub out of range each lead to their screen. */
@RunWith(Phone.Runner.class)
public class VideoErrorScreensTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void errorScreensLeadBackToVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        // Wi-Fi is turned off before launch, so VideoActivity starts without a network.
        phone.app.getSystemService(WifiManager.class).setWifiEnabled(false);
        phone.launch();
        VideoActivity video = (VideoActivity) phone.top();
        phone.until(20, () -> phone.top() instanceof WifiDisabledActivity);
        phone.command("wait 1");
        // The error button is tapped after a pause, and it must return to the original
        // VideoActivity rather than a new one.
        phone.command("tap video_error_btn");
        phone.until(10, () -> phone.top() == video);
        phone.until(20, () -> TestPhone.playing(video));

        // The stop is fired straight from the hub object, and the next control tap is what brings
        // up the retry screen.
        TestPhone.hub.fireEvent("user.video.stop", null);
        phone.tap(video.findViewById(R.id.videoSurface), 1);
        phone.command("tap day_night_toggle");
        phone.until(10, () -> phone.top() instanceof RetryVideoErrorActivity);
        phone.command("wait 1");
        phone.command("tap video_error_btn");
        phone.until(10, () -> phone.top() == video);
        phone.until(20, () -> TestPhone.playing(video));

        // The car drives off: the hub's network goes out of range and the phone leaves it.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Empty scan results plus a disconnect make the hub's network look out of range, not
        // merely dropped.
        shadowOf(wifi).setScanResults(Collections.emptyList());
        wifi.disconnect();
        phone.until(15, () -> phone.top() instanceof VideoEndActivity);
        TextView title = phone.top().findViewById(R.id.alert_text_title);
        phone.until(10, () -> title.getVisibility() == View.VISIBLE);
        // The end screen uses the camera-not-found title for this case.
        assertEquals(video.getString(R.string.camera_not_found_title), title.getText().toString());

        // The retry screen shows the title that its caller gives.
        phone.launch(RetryVideoErrorActivity.Companion.getRetryVideoIntent(phone.app, "The hub stopped the video"));
        phone.until(10, () -> phone.top() instanceof RetryVideoErrorActivity);
        TextView retryTitle = phone.top().findViewById(R.id.alert_text_title);
        assertEquals("The hub stopped the video", retryTitle.getText().toString());
    }
}
