/*
 * Shows the live video over the lock screen and checks that its settings button asks for an unlock
 * first. Once the phone is unlocked, the same button opens settings directly. Commands go through
 * TestPhone.command, and dialogs are read from Robolectric's ShadowDialog. The second half depends
 * on the dialog object captured in the first half, which it compares with the latest dialog.
 */
package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotor.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Gpu;
import stubs.host.Phone;
import stubs.host.TestPhone;

/** The video shows over the lock screen, and its settings ask for an unlock first. */
@RunWith(Phone.Runner.class)
public class LockScreenTest {

    @BeforeClass
    public static void standIns() throws Exception {
        System.setProperty("hub.fw.number", "218");  // the firmware onboarding's update leaves
        TestPhone.standIns();
    }

    @Test
    public void settingsOverTheLockScreenNeedAnUnlock() throws Exception {
        TestPhone phone = new TestPhone();
        phone.onboard();
        // The phone is locked before the tile opens the video, so VideoActivity starts over the
        // keyguard.
        phone.command("lock");
        phone.command("tile");
        phone.until("the video", 10, () -> phone.top() instanceof VideoActivity);
        VideoActivity video = (VideoActivity) phone.top();
        // Settings are tried only once the video is playing, so the dialog is tested against a
        // live stream.
        phone.until("the hub's video", 20, () -> Gpu.pictures() > 10);

        phone.command("tap videoSurface");  // the video's controls
        phone.command("tap settings_btn");
        // Waiting for the latest dialog to be non-null assumes that no earlier dialog was shown in
        // this test.
        phone.until("the unlock dialog", 5, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(phone.app.getString(R.string.unlock_phone_msg), message.getText().toString());
        // The dialog opens over the video without starting any activity.
        assertTrue(phone.top() == video);
        phone.command("tap " + phone.app.getString(R.string.unlock));
        phone.until("settings", 5, () -> phone.top() instanceof SettingsPreferenceActivity);
        // Settings opened from the dialog carry FLAG_DISMISS_KEYGUARD, so the system dismisses the
        // lock screen as it opens.
        assertTrue((phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

        // once unlocked, settings open at once
        phone.command("unlock");
        phone.command("back");
        phone.until("the video again", 5, () -> phone.top() == video);
        // The count is taken on returning, and five more pictures must follow before the retry, so
        // the video is playing again.
        int seen = Gpu.pictures();
        phone.until("the video playing again", 20, () -> Gpu.pictures() > seen + 5);
        // The controls may have hidden themselves while the video resumed; the surface is tapped
        // only if the settings button is not shown.
        if (!video.findViewById(R.id.settings_btn).isShown()) phone.command("tap videoSurface");
        phone.command("tap settings_btn");
        phone.until("settings without a dialog", 5, () -> phone.top() instanceof SettingsPreferenceActivity);
        // The latest dialog is still the one from before, so no new unlock dialog appeared the
        // second time.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}
