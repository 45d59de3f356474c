/*
 * Plays the hub's video, then injects hub events through phone commands and checks what each one
 * does on screen. An alert level shows the stop overlay, a low battery charge shows the battery
 * banner, and overheating shows its text along with alerts off. A speed above 16 kmph and a video
 * request from another phone each replace the video with VideoEndActivity. The speed check needs
 * the video back on top first, so return_to_video is tapped between them.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** The hub's alert, battery and overheat events shown on the video; speed and another phone end it. */
@RunWith(Phone.Runner.class)
public class VideoAlertsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void hubEventsAlertAndStopTheVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch();
        VideoActivity video = (VideoActivity) phone.top();
        // Events are sent only while the video plays, so each one reaches a live VideoActivity.
        phone.until(20, () -> TestPhone.playing(video));
        // Both views are fetched once and polled by reference, which relies on the activity
        // keeping the same views.
        View stop = video.findViewById(R.id.stop_overlay), banner = video.findViewById(R.id.low_battery_container);

        phone.command("hub event visiond.alert visiond.alert.level=3");
        phone.until(10, () -> stop.getVisibility() == View.VISIBLE);
        // A charge of 10 is low enough to show both the banner and the battery text.
        phone.command("hub event rsmd.battery rsmd.battery.soc=10");
        phone.until(10, () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, video.findViewById(R.id.battery_text).getVisibility());
        phone.command("hub event visiond.overheated");
        phone.until(10, () -> video.findViewById(R.id.overheat_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, video.findViewById(R.id.alerts_off).getVisibility());

        // 16 kmph must leave the video on top after a pause, while 17 ends it, which puts the
        // limit between the two.
        phone.command("hub event monzad.speed monzad.speed.kmph=16");
        phone.command("wait 1");
        assertTrue(phone.top() == video);
        phone.command("hub event monzad.speed monzad.speed.kmph=17");
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);

        // A pause after VideoEndActivity appears, before its button is tapped.
        phone.command("wait 1");
        phone.command("tap return_to_video");
        phone.until(20, () -> phone.top() == video && TestPhone.playing(video));
        // The event carries the other phone's uuid and description as separate keys.
        phone.command("hub event app.acquire.video app.acquire.video.device.uuid=OTHER-PHONE-1"
                + " app.acquire.video.device.description=Ann's phone");
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);
        TextView title = phone.top().findViewById(R.id.alert_text_title);
        phone.until(10, () -> title.getVisibility() == View.VISIBLE);
        // The title is the second_phone_name string formatted with the description from the event.
        assertEquals(video.getString(R.string.second_phone_name, "Ann's phone"), title.getText().toString());
    }
}
