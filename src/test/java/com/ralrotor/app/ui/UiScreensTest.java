package com.ralrotor.app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.BleConnectionErrorActivity;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.fragment.ble_error.BleConnectionErrorFragment;
import com.ralrotor.app.ui.fragment.ble_error.EnterSsidPasswordFragment;
import com.ralrotor.app.ui.fragment.settings.developer.AppLogListFragment;
import com.ralrotor.app.ui.fragment.settings.developer.GuidelinePreferenceFragment;
import com.ralrotor.app.ui.fragment.settings.developer.OtaDevSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.developer.OtaDownloadStatusFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens each screen added for the missing UI classes from the screen that starts it, the way a
 * user's taps do, under the app's own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class UiScreensTest {

    private static Fragment shown(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The row of a developer list whose text is the given string. */
    private static View devRow(AppCompatActivity activity, int textRes) {
        ViewGroup rows = activity.findViewById(R.id.dev_pref_layout);
        String text = activity.getString(textRes);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = rows.getChildAt(i).findViewById(R.id.text);
            if (label != null && text.contentEquals(label.getText())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    @Test
    public void bleConnectionErrorLeadsToTheWifiForm() {
        ActivityController<BleConnectionErrorActivity> controller = Robolectric.buildActivity(BleConnectionErrorActivity.class,
                new Intent().putExtra("unused", true)).setup();
        BleConnectionErrorActivity activity = controller.get();
        Fragment first = shown(activity);
        assertTrue(first instanceof BleConnectionErrorFragment);
        first.getView().findViewById(R.id.btn_next).performClick();
        assertTrue(shown(activity) instanceof EnterSsidPasswordFragment);
    }

    @Test
    public void developerScreensOpenFromTheDeveloperList() {
        DeveloperPreferenceActivity activity = Robolectric.setupActivity(DeveloperPreferenceActivity.class);
        shown(activity);

        devRow(activity, R.string.guidelines).performClick();
        assertTrue(shown(activity) instanceof GuidelinePreferenceFragment);
        activity.onBackPressed();

        devRow(activity, R.string.app_logs).performClick();
        assertTrue(shown(activity) instanceof AppLogListFragment);
        activity.onBackPressed();

        devRow(activity, R.string.ota_settings).performClick();
        assertTrue(shown(activity) instanceof OtaDevSettingsFragment);
        devRow(activity, R.string.download_status).performClick();
        Fragment status = shown(activity);
        assertTrue(status instanceof OtaDownloadStatusFragment);
        TextView text = status.getView().findViewById(R.id.ota_download_status_text);
        assertTrue(text.getText().toString(), text.getText().toString().contains("OTA in progress: false"));
    }
}
