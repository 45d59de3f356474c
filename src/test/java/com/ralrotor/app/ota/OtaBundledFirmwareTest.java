package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.activity.VideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.host.Radios;
import stubs.host.Rig;

/** Job 17, the compatibility branch: a hub older than the app gets the firmware bundled in the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class OtaBundledFirmwareTest {
    @BeforeClass public static void hub() throws Exception {
        System.setProperty("hub.ota.step_ms", "100");
        System.setProperty("hub.ota.reboot_ms", "100");
        Rig.hub();
    }

    @Test public void compatibilityUpdateInstallsTheBundledFirmwareThenShowsVideo() throws Exception {
        Rig.onboard();
        Intent intent = OtaActivity.createIntent(RuntimeEnvironment.getApplication(), OtaManager.COMPAT_OTA, false);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, intent).setup().get();

        Rig.until(ota::isFinishing, 60);
        assertEquals(VideoActivity.class.getName(), shadowOf(ota).getNextStartedActivity().getComponent().getClassName());
        Rig.until(() -> Rig.hubInfo().sw_version.number == 218, 10);
    }
}
