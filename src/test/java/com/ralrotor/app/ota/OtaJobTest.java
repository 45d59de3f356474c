package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.fragment.settings.developer.OtaDevSettingsFragment;
import com.ralrotor.app.ui.activity.VideoActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * Firmware updates run to completion on the hub stand-in, first the firmware bundled in
 * the app (the hub is older than the app needs: the video screen starts it), then a build from the
 * OTA server, forced from the developer settings.
 */
@RunWith(Phone.Runner.class)
public class OtaJobTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
        byte[] build = new byte[300_000];
        new Random(1).nextBytes(build);
        File builds = new File(TestPhone.webData, "builds");
        builds.mkdirs();
        Files.write(new File(builds, "ota_release_230.tar.sig").toPath(), build);
    }

    /** The activity the app started after the first start of this one. */
    private static String startedAfter(TestPhone phone, Class<?> activity) {
        for (int i = 0; i < phone.started.size() - 1; i++) {
            Intent intent = phone.started.get(i);
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return phone.started.get(i + 1).getComponent().getClassName();
            }
        }
        return null;
    }

    @Test
    public void bundledThenServerFirmwareIsInstalled() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        phone.launch();
        // the video screen starts the update; the update screen ends, starting another
        phone.until("the compatibility update's screen, then the next", 60,
                () -> startedAfter(phone, OtaActivity.class) != null && !(phone.top() instanceof OtaActivity));
        assertEquals(VideoActivity.class.getName(), startedAfter(phone, OtaActivity.class));
        phone.until(10, () -> TestPhone.hubInfo().sw_version.number == 218);
        // the hub restarted on its new firmware, which takes its Wi-Fi away for a moment
        phone.app.getSystemService(WifiManager.class).disconnect();

        // developer menu, OTA settings, force update: the server's build is listed, downloaded and installed
        DeveloperPreferenceActivity dev = phone.developerSettings();
        phone.command("tap " + dev.getString(R.string.ota_settings));
        phone.onScreen(OtaDevSettingsFragment.class, "wait 0");
        phone.command("scroll " + dev.getString(R.string.allow_cellular_downloads));
        phone.command("tap " + dev.getString(R.string.allow_cellular_downloads));
        phone.until("cellular downloads allowed", 5,
                () -> com.ralrotor.firemarshal.DeveloperPreferenceManager.getInstance(phone.app).isCellDownloadsAllowed());
        phone.command("scroll " + dev.getString(R.string.force_update));
        phone.command("tap " + dev.getString(R.string.force_update));
        phone.until(10, () -> phone.top() instanceof OtaActivity);
        OtaActivity ota = (OtaActivity) phone.top();

        ListView list = ota.findViewById(R.id.listView);
        phone.until(20, () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        phone.until(5, () -> list.getChildCount() == 1);
        phone.tap(list.getChildAt(0), 1);

        phone.until(60, ota::isFinishing);
        phone.until(10, () -> TestPhone.hubInfo().sw_version.number == 230);
        assertTrue(new File(OtaManager.getOtaFolder(ota), "ota_release_230.tar.sig").isFile());
    }
}
