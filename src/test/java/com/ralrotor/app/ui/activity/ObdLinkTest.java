package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Radios;
import stubs.host.TestPhone;

/** Job 27: a link opens the video and turns the hub's car-data (OBD) interface on or off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class ObdLinkTest {

    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    private static Intent link(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://rearview.example/appcs/" + path))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void disableLinkTurnsTheHubsObdInterfaceOff() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboarded();

        phone.app.startActivity(link("obd-disable/" + TestPhone.hub.serial));
        assertTrue(phone.runUntil(() -> "disabled".equals(TestPhone.hub.getOBDInterfaceState()), 20000));
        assertTrue(phone.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(phone.app.getString(R.string.obd_state_change_success_message), message.getText().toString());

        // the open video gets the next links: one for another hub changes nothing, then enable
        phone.app.startActivity(link("obd-enable/H1000FFFF"));
        phone.run(3000);
        assertEquals("disabled", TestPhone.hub.getOBDInterfaceState());
        phone.app.startActivity(link("obd-enable/" + TestPhone.hub.serial));
        assertTrue(phone.runUntil(() -> "".equals(TestPhone.hub.getOBDInterfaceState()), 10000));
    }
}
