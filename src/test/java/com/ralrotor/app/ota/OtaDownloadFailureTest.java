package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.fragment.ota.OtaErrorFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** A firmware update's error path: a build that cannot be downloaded ends on the OTA error screen, the hub untouched. */
@RunWith(Phone.Runner.class)
public class OtaDownloadFailureTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
        File builds = new File(TestPhone.webData, "builds");
        builds.mkdirs();
        Files.write(new File(builds, "ota_release_231.tar.sig").toPath(), new byte[1000]);
    }

    @Test
    public void aFailedDownloadShowsTheErrorScreen() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        com.ralrotor.firemarshal.DeveloperPreferenceManager.getInstance(phone.app).setAllowCellDownloads(true);
        // The forced update as the developer settings' Force update starts it, but started as the
        // system does: with the developer settings below, their onStop stops the shared
        // InternetManager after the update screen started it, and the server's list then loads
        // only when the internet check answered first (a race of the app's).
        phone.launch(OtaActivity.createIntent(phone.app, OtaManager.DEV_FORCED_OTA, false));
        phone.until(10, () -> phone.top() instanceof OtaActivity);
        OtaActivity ota = (OtaActivity) phone.top();
        ListView list = ota.findViewById(R.id.listView);
        phone.until(20, () -> list.getAdapter() != null && list.getChildCount() == 1);
        assertTrue(new File(TestPhone.webData, "builds/ota_release_231.tar.sig").delete());  // gone from the server
        phone.tap(list.getChildAt(0), 1);

        phone.until(20, () -> phone.screen() instanceof OtaErrorFragment);
        assertFalse(OtaManager.getSharedInstance(ota).isBlockedOnOta());
        assertEquals(100, TestPhone.hubInfo().sw_version.number);
    }
}
