package com.ralrotor.app.service;

import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.ralrotor.app.ui.activity.VideoActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.host.Radios;
import stubs.host.TestPhone;

/** Job 26: tapping the quick-settings tile opens the video over the lock screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radios.Wifi.class)
public class PearlTileServiceTest {

    @BeforeClass
    public static void hub() throws Exception {
        TestPhone.startHub();
    }

    @Test
    public void tileOpensTheVideoOverTheLockScreen() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboarded();

        Robolectric.setupService(PearlTileService.class).onClick();
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoActivity, 10000));
        assertTrue((phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
    }
}
