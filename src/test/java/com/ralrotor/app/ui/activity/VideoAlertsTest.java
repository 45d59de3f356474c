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

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 7: the hub's alert, battery and overheat events shown on the video; speed and another phone end it. */
@RunWith(Phone.Runner.class)
public class VideoAlertsTest {
    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    private static Map<String, CompositeValue> info(String key, int value) {
        return Collections.singletonMap(key, new CompositeValue().setIntegerValue(value));
    }

    @Test
    public void hubEventsAlertAndStopTheVideo() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch();
        VideoActivity video = (VideoActivity) phone.top();
        phone.until(20, () -> TestPhone.playing(video));
        View stop = video.findViewById(R.id.stop_overlay), banner = video.findViewById(R.id.low_battery_container);

        TestPhone.hub.fireEvent("visiond.alert", info("visiond.alert.level", 3));
        phone.until(10, () -> stop.getVisibility() == View.VISIBLE);
        TestPhone.hub.fireEvent("rsmd.battery", info("rsmd.battery.soc", 10));
        phone.until(10, () -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, video.findViewById(R.id.battery_text).getVisibility());
        TestPhone.hub.fireEvent("visiond.overheated", null);
        phone.until(10, () -> video.findViewById(R.id.overheat_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, video.findViewById(R.id.alerts_off).getVisibility());

        TestPhone.hub.fireEvent("monzad.speed", info("monzad.speed.kmph", 16));
        phone.command("wait 1");
        assertTrue(phone.top() == video);
        TestPhone.hub.fireEvent("monzad.speed", info("monzad.speed.kmph", 17));
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);

        phone.command("wait 1");
        phone.command("tap return_to_video");
        phone.until(20, () -> phone.top() == video && TestPhone.playing(video));
        Map<String, CompositeValue> other = new HashMap<>();
        other.put("app.acquire.video.device.uuid", new CompositeValue().setStringValue("OTHER-PHONE-1"));
        other.put("app.acquire.video.device.description", new CompositeValue().setStringValue("Ann's phone"));
        TestPhone.hub.fireEvent("app.acquire.video", other);
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);
        TextView title = phone.top().findViewById(R.id.alert_text_title);
        phone.until(10, () -> title.getVisibility() == View.VISIBLE);
        assertEquals(video.getString(R.string.second_phone_name, "Ann's phone"), title.getText().toString());
    }
}
