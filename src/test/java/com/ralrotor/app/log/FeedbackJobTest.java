package com.ralrotor.app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity;
import com.ralrotor.app.ui.fragment.feedback.FeedbackSelectorDialogFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.host.Phone;
import stubs.host.TestPhone;

/**
 * Feedback picked in the feedback sheets is queued
 * with the session log, listed under Pending feedback and sent from there to the web stand-in.
 * The sheets' one entry in this build, the video screen's feedback button, is always hidden
 * (VideoChrome sets it GONE and TimedActivity adds no feedback button), so the test calls the
 * handler that button calls, on the developer settings reached as a user does.
 */
@RunWith(Phone.Runner.class)
public class FeedbackJobTest {
    @BeforeClass
    public static void standIns() throws Exception {
        TestPhone.standIns();
    }

    @Test
    public void feedbackIsQueuedThenSentFromPendingFeedback() throws Exception {
        TestPhone phone = new TestPhone();
        DeveloperPreferenceActivity dev = alertFeedbackSheet(phone);
        phone.command("tap good_job");

        phone.command("scroll " + dev.getString(R.string.pending_feedback));
        phone.command("tap " + dev.getString(R.string.pending_feedback));
        phone.until(10, () -> phone.shows("Video feedback"));
        phone.command("tap sync_btn");
        phone.until(20, () -> dev.findViewById(R.id.no_items_tv).isShown());

        File[] uploads = new File(TestPhone.webData, "logs").listFiles();
        assertEquals(1, uploads.length);
        String fields = new String(Files.readAllBytes(new File(uploads[0], "fields.txt").toPath()));
        assertTrue(fields, fields.contains("Alert: Good job"));
        assertTrue(uploads[0].list((dir, name) -> name.startsWith("session-")).length == 1);
    }

    @Test
    public void feedbackSubtextComesBackWhenItsScreenIsRecreated() throws Exception {
        DeveloperPreferenceActivity dev = alertFeedbackSheet(new TestPhone());

        // The screen rotates: its state is saved and a new activity is made from it.
        Bundle saved = new Bundle();
        dev.onSaveInstanceState(saved);
        DeveloperPreferenceActivity again = Robolectric.buildActivity(DeveloperPreferenceActivity.class).setup(saved).get();
        DialogFragment subtext = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("Feedback Subtext");
        TextView title = subtext.getDialog().findViewById(R.id.feedback_title);
        assertEquals(FeedbackSelectorDialogFragment.ALERT, title.getText().toString());
    }

    /** Opens the feedback sheets on the developer settings and picks Alert; returns the settings' activity. */
    private static DeveloperPreferenceActivity alertFeedbackSheet(TestPhone phone) throws Exception {
        DeveloperPreferenceActivity dev = phone.developerSettings();
        dev.gatherAndSubmitFeedback();
        FragmentManager fm = dev.getSupportFragmentManager();
        phone.until(5, () -> fm.findFragmentByTag("Feedback Dialog") != null);
        phone.command("tap alert_feedback");
        phone.until(5, () -> fm.findFragmentByTag("Feedback Subtext") != null);
        return dev;
    }
}
