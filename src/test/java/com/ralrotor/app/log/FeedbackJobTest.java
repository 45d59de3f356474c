package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Rig;

/**
 * Job 21 and the pending-feedback part of job 20: feedback picked in the feedback sheets is queued
 * with the session log, listed under Pending feedback and sent from there to the web stand-in.
 * The sheets' one entry in this build, the video screen's feedback button, is always hidden
 * (VideoChrome sets it GONE and TimedActivity adds no feedback button), so the test calls the
 * handler that button calls.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass public static void web() throws Exception {
        Rig.web(tmp.getRoot());
    }

    @Test public void feedbackIsQueuedThenSentFromPendingFeedback() throws Exception {
        DeveloperPreferenceActivity dev = Robolectric.setupActivity(DeveloperPreferenceActivity.class);
        dev.gatherAndSubmitFeedback();
        FragmentManager fm = dev.getSupportFragmentManager();
        Rig.until(() -> fm.findFragmentByTag("Feedback Dialog") != null, 5);
        ((DialogFragment) fm.findFragmentByTag("Feedback Dialog")).getView().findViewById(R.id.alert_feedback).performClick();
        Rig.until(() -> fm.findFragmentByTag("Feedback Subtext") != null, 5);
        ((DialogFragment) fm.findFragmentByTag("Feedback Subtext")).getView().findViewById(R.id.good_job).performClick();

        Rig.tap(dev, dev.getString(R.string.pending_feedback));
        Rig.until(() -> Rig.shows(dev, "Video feedback"), 10);
        dev.findViewById(R.id.sync_btn).performClick();
        Rig.until(() -> dev.findViewById(R.id.no_items_tv).isShown(), 20);

        File[] uploads = new File(tmp.getRoot(), "logs").listFiles();
        assertEquals(1, uploads.length);
        String fields = new String(Files.readAllBytes(new File(uploads[0], "fields.txt").toPath()));
        assertTrue(fields, fields.contains("Alert: Good job"));
        assertTrue(uploads[0].list((dir, name) -> name.startsWith("session-")).length == 1);
    }
}
