package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** A link opens the video and turns the hub's car-data (OBD) interface on or off. */
@RunWith(Phone.Runner.class)
public class ObdLinkTest {

    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    /** The dialogs shown so far that give the result of an OBD change. */
    private static long obdResults(TestPhone phone) {
        return ShadowDialog.getShownDialogs().stream().map(d -> (TextView) d.findViewById(android.R.id.message))
                .filter(m -> m != null && (m.getText().toString().equals(phone.app.getString(R.string.obd_state_change_success_message))
                        || m.getText().toString().equals(phone.app.getString(R.string.obd_state_change_failure_message))))
                .count();
    }

    @Test
    public void disableLinkTurnsTheHubsObdInterfaceOff() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();

        phone.command("open https://rearview.example/appcs/obd-disable/" + TestPhone.hub.serial);
        phone.until("the hub's OBD interface off", 20, () -> "disabled".equals(TestPhone.hub.getOBDInterfaceState()));
        phone.until("the result dialog", 5, () -> obdResults(phone) == 1);
        Dialog result = ShadowDialog.getLatestDialog();
        TextView message = result.findViewById(android.R.id.message);
        assertEquals(phone.app.getString(R.string.obd_state_change_success_message), message.getText().toString());

        // the open video gets the next links: one for another hub changes nothing, then enable
        phone.command("tap " + phone.app.getString(R.string.ok));
        phone.command("open https://rearview.example/appcs/obd-enable/H1000FFFF");
        phone.command("wait 3");
        assertEquals("disabled", TestPhone.hub.getOBDInterfaceState());
        assertEquals(1, obdResults(phone));
        phone.command("open https://rearview.example/appcs/obd-enable/" + TestPhone.hub.serial);
        phone.until("the hub's OBD interface on", 10, () -> "".equals(TestPhone.hub.getOBDInterfaceState()));
        phone.until("the second result dialog", 5, () -> obdResults(phone) == 2);
    }
}
