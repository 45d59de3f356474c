package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.Gpu;
import stubs.host.Handset;
import stubs.host.Radios;

/** Job 7: the hub's alert, battery and overheat events shown on the video; speed and another phone end it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Gpu.class})
public class VideoAlertsTest {
    @BeforeClass
    public static void hub() throws Exception {
        LiveVideo.startHub("127.0.66.7");
    }

    private static Map<String, CompositeValue> info(String key, int value) {
        return Collections.singletonMap(key, new CompositeValue().setIntegerValue(value));
    }

    @Test
    public void hubEventsAlertAndStopTheVideo() throws Exception {
        Handset phone = new Handset();
        VideoActivity video = LiveVideo.open(phone);
        assertTrue(phone.await(20, () -> LiveVideo.playing(video)));
        View stop = video.findViewById(R.id.stop_overlay), banner = video.findViewById(R.id.low_battery_container);

        LiveVideo.hub.fireEvent("visiond.alert", info("visiond.alert.level", 3));
        assertTrue(phone.await(10, () -> stop.getVisibility() == View.VISIBLE));
        LiveVideo.hub.fireEvent("rsmd.battery", info("rsmd.battery.soc", 10));
        assertTrue(phone.await(10, () -> banner.getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, video.findViewById(R.id.battery_text).getVisibility());
        LiveVideo.hub.fireEvent("visiond.overheated", null);
        assertTrue(phone.await(10, () -> video.findViewById(R.id.overheat_text).getVisibility() == View.VISIBLE));
        assertEquals(View.VISIBLE, video.findViewById(R.id.alerts_off).getVisibility());

        LiveVideo.hub.fireEvent("monzad.speed", info("monzad.speed.kmph", 16));
        phone.act("wait 1");
        assertTrue(phone.top() == video);
        LiveVideo.hub.fireEvent("monzad.speed", info("monzad.speed.kmph", 17));
        assertTrue(phone.await(10, () -> phone.top() instanceof VideoEndActivity));

        phone.act("wait 1");
        phone.act("tap return_to_video");
        assertTrue(phone.await(20, () -> phone.top() == video && LiveVideo.playing(video)));
        Map<String, CompositeValue> other = new HashMap<>();
        other.put("app.acquire.video.device.uuid", new CompositeValue().setStringValue("OTHER-PHONE-1"));
        other.put("app.acquire.video.device.description", new CompositeValue().setStringValue("Ann's phone"));
        LiveVideo.hub.fireEvent("app.acquire.video", other);
        assertTrue(phone.await(10, () -> phone.top() instanceof VideoEndActivity));
        TextView title = phone.top().findViewById(R.id.alert_text_title);
        assertTrue(phone.await(10, () -> title.getVisibility() == View.VISIBLE));
        assertEquals(video.getString(R.string.second_phone_name, "Ann's phone"), title.getText().toString());
    }
}
