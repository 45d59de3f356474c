/*
 * Unlocks developer settings, writes a warning into the session log, opens the App logs list and
 * views its single entry. It then submits that log with a subject and checks the result in two
 * places. The upload directory must hold a copy of the log under the same name plus a fields file
 * with the subject. The most recently started intent must be a chooser wrapping a mail intent with
 * that subject and a file-provider attachment.
 */
package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Phone;
import stubs.host.TestPhone;

import timber.log.Timber;

/** The developer's App logs screen shows a session log, uploads it and offers it by e-mail. */
@RunWith(Phone.Runner.class)
public class AppLogsJobTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void aSessionLogIsShownUploadedAndEmailed() throws Exception {
        TestPhone phone = new TestPhone();
        // Unlocked before the app starts: the unlock's restart would leave a second session log.
        PreferencesManager.getInstance(phone.app).setDevSettingsUnlocked(true);
        DeveloperPreferenceActivity dev = phone.developerSettings();
        Timber.w("Video stalled twice");  // warnings reach the session file at once
        phone.command("scroll " + dev.getString(R.string.app_logs));
        phone.command("tap " + dev.getString(R.string.app_logs));
        RecyclerView logs = dev.findViewById(R.id.app_log_list);
        // Exactly one row is expected, the single session this run started.
        phone.until(10, () -> logs.getChildCount() == 1);
        // Kept to find the uploaded copy, which is stored under the same file name.
        String name = ((TextView) logs.getChildAt(0).findViewById(R.id.log_name)).getText().toString();
        phone.command("tap log_name");
        phone.until(10, () -> phone.showsPart("Video stalled twice"));

        phone.command("tap fab");
        // The subject field is the first child of the first LinearLayout in the dialog's custom
        // view, so this depends on that layout's order.
        ViewGroup custom = ShadowAlertDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) ((LinearLayout) custom.getChildAt(0)).getChildAt(0)).setText("Stall at start");
        // button1 is the dialog's positive button, which submits.
        phone.command("tap button1");

        File uploads = new File(TestPhone.webData, "logs");
        // Each upload is a subdirectory of logs; the single one must contain the log file by name.
        phone.until(20, () -> uploads.list().length == 1 && new File(uploads.listFiles()[0], name).isFile());
        String sent = new String(Files.readAllBytes(new File(uploads.listFiles()[0], "fields.txt").toPath()));
        assertTrue(sent, sent.contains("subject: Stall at start"));
        // The chooser is taken as the last intent started, so nothing may be launched after the
        // submit.
        Intent chooser = phone.started.get(phone.started.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Stall at start", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.get(0).toString(), attached.get(0).toString().startsWith("content://com.ralrotor.app.fileprovider/"));
    }
}
