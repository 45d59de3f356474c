package com.ralrotor.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.service.PearlTileService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

/** Job 28: the video shows over the lock screen, and its settings ask for an unlock first. */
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
        KeyguardManager keyguard = phone.app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        shadowOf(keyguard).setIsDeviceLocked(true);
        Robolectric.setupService(PearlTileService.class).onClick();
        phone.until(10, () -> phone.top() instanceof VideoActivity);
        VideoActivity video = (VideoActivity) phone.top();

        video.findViewById(R.id.settings_btn).performClick();
        phone.run(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(phone.app.getString(R.string.unlock_phone_msg), message.getText().toString());
        assertTrue(phone.top() == video);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.until(5, () -> phone.top() instanceof SettingsPreferenceActivity);
        assertTrue((phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);

        // once unlocked, settings open at once
        shadowOf(keyguard).setIsDeviceLocked(false);
        phone.top().finish();
        phone.until(5, () -> phone.top() == video);
        video.findViewById(R.id.settings_btn).performClick();
        phone.until(5, () -> phone.top() instanceof SettingsPreferenceActivity);
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}
