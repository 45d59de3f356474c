package com.ralrotor.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.OtaActivity;
import com.ralrotor.app.ui.activity.VideoEndActivity;
import com.ralrotor.app.ui.activity.VideoActivity;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * The live video's compatibility answer: the video screen checks the hub's firmware against this app
 * (release 218, needing firmware 200): a hub too old for the app gets the bundled firmware (the OTA
 * screen) and then shows video; a hub whose firmware needs a newer app asks the user to update the app.
 */
@RunWith(Phone.Runner.class)
public class CompatibilityManagerTest {

    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "150");          // older than the 200 the app needs
        System.setProperty("hub.fw.min_compatible", "219");  // works with apps from 219 on
        TestPhone.standIns();
    }

    @Test
    public void oldHubIsUpdatedThenTooNewHubAsksForTheApp() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        DeveloperPreferenceManager.getInstance(phone.app).setDoNotForceCompat(false);
        phone.launch();

        // the hub's 150 is older than the app needs: the OTA screen with the bundled firmware, then video
        phone.until("the OTA screen", 60, () -> started(phone, OtaActivity.class) != null);
        assertEquals(OtaManager.COMPAT_OTA, started(phone, OtaActivity.class).getIntExtra("OTA_TYPE", -1));
        phone.until("the hub updated", 60, () -> TestPhone.hubInfo().sw_version.number == 218);
        phone.until("video on the updated hub", 60, () -> phone.top() instanceof VideoActivity && TestPhone.playing(phone.top()));

        // the hub's firmware moves on and needs an app from 219: the next video start asks to update the app
        TestPhone.hub.firmware(230, 219);
        phone.tap(phone.top().findViewById(R.id.videoSurface), 2);
        phone.until(10, () -> phone.top() instanceof VideoEndActivity);
        phone.launch();
        phone.until("the update-app dialog on the video screen", 60,
                () -> phone.top() instanceof VideoActivity && ShadowDialog.getLatestDialog() != null
                        && ShadowDialog.getLatestDialog().isShowing());
        VideoActivity video = (VideoActivity) phone.top();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        phone.command("tap Update");
        phone.until("the store opened", 10, () -> phone.started.stream().anyMatch(i -> i.getData() != null
                && i.getData().toString().equals("market://details?id=" + video.getPackageName())));
        assertTrue(video.isFinishing());
    }

    /** The last activity of that class the app started, or null. */
    private static Intent started(TestPhone phone, Class<?> activity) {
        Intent last = null;
        for (Intent i : phone.started) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) last = i;
        }
        return last;
    }

    /** Numbers compare only within one branch; each side's limit is inclusive. */
    @Test
    public void branchAndLimits() {
        Context context = RuntimeEnvironment.getApplication();
        DeveloperPreferenceManager.getInstance(context).setDoNotForceCompat(false);
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 300, 218));
        assertEquals(2, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "beta", 900, 1));
        assertEquals(2, CompatibilityManager.checkCompatibility(context, null, 218, 300, "release", 900, 1));
    }

    @Test
    public void developerCanChooseNotToForce() {
        Context context = RuntimeEnvironment.getApplication();
        DeveloperPreferenceManager.getInstance(context).setDoNotForceCompat(true);
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 299, 200));
        assertEquals(0, CompatibilityManager.checkCompatibility(context, "release", 218, 300, "release", 310, 219));
    }
}
