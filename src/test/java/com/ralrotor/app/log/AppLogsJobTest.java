package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Rig;

import timber.log.Timber;

/** Job 20: the developer's App logs screen shows a session log, uploads it and offers it by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AppLogsJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void web() throws Exception {
        Rig.web(tmp.getRoot());
    }

    @Test public void aSessionLogIsShownUploadedAndEmailed() throws Exception {
        DeveloperPreferenceActivity dev = Robolectric.setupActivity(DeveloperPreferenceActivity.class);
        Timber.w("Video stalled twice");  // warnings reach the session file at once
        Rig.tap(dev, dev.getString(R.string.app_logs));
        RecyclerView logs = dev.findViewById(R.id.app_log_list);
        Rig.until(() -> logs.getChildCount() == 1, 10);
        String name = ((TextView) logs.getChildAt(0).findViewById(R.id.log_name)).getText().toString();
        logs.getChildAt(0).performClick();
        Rig.until(() -> Rig.showsPart(dev, "Video stalled twice"), 10);

        dev.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout fields = (LinearLayout) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("Stall at start");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File uploads = new File(tmp.getRoot(), "logs");
        Rig.until(() -> uploads.list().length == 1 && new File(uploads.listFiles()[0], name).isFile(), 20);
        String sent = new String(Files.readAllBytes(new File(uploads.listFiles()[0], "fields.txt").toPath()));
        assertTrue(sent, sent.contains("subject: Stall at start"));
        Intent chooser = shadowOf(dev).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Stall at start", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(attached.get(0).toString(), attached.get(0).toString().startsWith("content://com.ralrotor.app.fileprovider/"));
    }
}
