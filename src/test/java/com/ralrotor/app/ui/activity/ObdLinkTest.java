package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 27: a link opens the video and turns the hub's car-data (OBD) interface on or off. */
@RunWith(Phone.Runner.class)
public class ObdLinkTest {

    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://rearview.example/appcs/" + path))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void disableLinkTurnsTheHubsObdInterfaceOff() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();

        phone.app.startActivity(link("obd-disable/" + TestPhone.hub.serial));
        phone.until(20, () -> "disabled".equals(TestPhone.hub.getOBDInterfaceState()));
        phone.until(5, () -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(phone.app.getString(R.string.obd_state_change_success_message), message.getText().toString());

        // the open video gets the next links: one for another hub changes nothing, then enable
        phone.app.startActivity(link("obd-enable/H1000FFFF"));
        phone.run(3000);
        assertEquals("disabled", TestPhone.hub.getOBDInterfaceState());
        phone.app.startActivity(link("obd-enable/" + TestPhone.hub.serial));
        phone.until(10, () -> "".equals(TestPhone.hub.getOBDInterfaceState()));
    }
}
