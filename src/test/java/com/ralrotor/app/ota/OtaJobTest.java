package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.activity.VideoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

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

/**
 * Job 17: firmware updates run to completion on the hub stand-in, first the firmware bundled in
 * the app (the hub is older than the app needs), then a build from the OTA server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Radios.Wifi.class, Downloads.class})
public class OtaJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void standIns() throws Exception {
        System.setProperty("hub.ota.step_ms", "100");
        System.setProperty("hub.ota.reboot_ms", "100");
        Rig.hub();
        byte[] build = new byte[300_000];
        new Random(1).nextBytes(build);
        File builds = tmp.newFolder("builds");
        Files.write(new File(builds, "ota_release_230.tar.sig").toPath(), build);
        Rig.web(tmp.getRoot());
    }

    @Test public void bundledThenServerFirmwareIsInstalled() throws Exception {
        Rig.onboard();
        Intent compat = OtaActivity.createIntent(RuntimeEnvironment.getApplication(), OtaManager.COMPAT_OTA, false);
        OtaActivity bundled = Robolectric.buildActivity(OtaActivity.class, compat).setup().get();
        Rig.until(bundled::isFinishing, 60);
        assertEquals(VideoActivity.class.getName(), shadowOf(bundled).getNextStartedActivity().getComponent().getClassName());
        Rig.until(() -> Rig.hubInfo().sw_version.number == 218, 10);
        // the hub restarted on its new firmware, which takes its Wi-Fi away for a moment
        RuntimeEnvironment.getApplication().getSystemService(WifiManager.class).disconnect();

        // developer menu, OTA settings, force update: the server's build is listed, downloaded and installed

        DeveloperPreferenceActivity dev = Robolectric.setupActivity(DeveloperPreferenceActivity.class);
        Rig.tap(dev, dev.getString(R.string.ota_settings));
        Rig.tap(dev, dev.getString(R.string.allow_cellular_downloads));
        Rig.tap(dev, dev.getString(R.string.force_update));
        Intent intent = shadowOf(dev).getNextStartedActivity();
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, intent).setup().get();

        ListView list = ota.findViewById(R.id.listView);
        Rig.until(() -> list.getAdapter() != null, 20);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Rig.until(ota::isFinishing, 60);
        Rig.until(() -> Rig.hubInfo().sw_version.number == 230, 10);
        assertTrue(new File(OtaManager.getOtaFolder(ota), "ota_release_230.tar.sig").isFile());
    }
}
