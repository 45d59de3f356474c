package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.fragment.ota.OtaErrorFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Downloads;
import stubs.host.Radios;
import stubs.host.Rig;

/** Job 17's error path: a build that cannot be downloaded ends on the OTA error screen, the hub untouched. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Downloads.class})
public class OtaDownloadFailureTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void standIns() throws Exception {
        Rig.hub();
        Files.write(new File(tmp.newFolder("builds"), "ota_release_231.tar.sig").toPath(), new byte[1000]);
        Rig.web(tmp.getRoot());
    }

    @Test public void aFailedDownloadShowsTheErrorScreen() throws Exception {
        Rig.onboard();
        com.ralrotor.firemarshal.DeveloperPreferenceManager.getInstance(RuntimeEnvironment.getApplication())
                .setAllowCellDownloads(true);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class,
                OtaActivity.createIntent(RuntimeEnvironment.getApplication(), OtaManager.DEV_FORCED_OTA, false)).setup().get();
        ListView list = ota.findViewById(R.id.listView);
        Rig.until(() -> list.getAdapter() != null, 20);
        assertTrue(new File(tmp.getRoot(), "builds/ota_release_231.tar.sig").delete());  // gone from the server
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Rig.until(() -> ota.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof OtaErrorFragment, 20);
        assertFalse(OtaManager.getSharedInstance(ota).isBlockedOnOta());
        assertEquals(100, Rig.hubInfo().sw_version.number);
    }
}
