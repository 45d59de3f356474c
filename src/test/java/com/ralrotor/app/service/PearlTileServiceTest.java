package com.ralrotor.app.service;

import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.ralrotor.app.ui.activity.VideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Tapping the quick-settings tile opens the video over the lock screen. */
@RunWith(Phone.Runner.class)
public class PearlTileServiceTest {

    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void tileOpensTheVideoOverTheLockScreen() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();

        phone.command("tile");
        phone.until("the video", 10, () -> phone.top() instanceof VideoActivity);
        // The AND keeps only the one flag, so other flags on the window do not affect the check.
        assertTrue((phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}
