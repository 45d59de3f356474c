/*
 * Developer screen with two child fragments, a log list and a single-log view, plus a button that
 * uploads the open log. Opening the screen stops the disk logger session, and onStop restarts it
 * only when the activity is not changing configuration. Choosing a log pushes the view fragment
 * and shows the button. The button asks for a name and description, then waits for connectivity
 * from InternetManager, which runs from onStart to onStop, before uploading and emailing a copy.
 * didSubmitLog and didLogSubmissionComplete let onBackPressed warn while an upload is pending, and
 * the open log survives rotation through saved state.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.InternetManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.log.AppLogUploader;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.ui.adapter.AppLogAdapter;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

/**
 *  The user can view app logs and upload or email them.
 */
public class AppLogFragment extends AbstractSettingsFragment
        implements AppLogAdapter.LogFileClickListener, AppLogUploader.LogSentListener {

    /**
     * Bundle key under which onSaveInstanceState stores the open log file.
     */
    private static final String STATE_SELECTED_LOG = "selectedLog";

    private Context             appContext;
    private File                selectedLog;
    private InternetManager     internetManager;
    /**
     * didSubmitLog is set once an upload is requested and didLogSubmissionComplete when
     * onLogUploaded reports back; onViewCreated resets both.
     */
    private boolean             didSubmitLog;
    private boolean             didLogSubmissionComplete;
    private FloatingActionButton fab;


    public AppLogFragment() {
        // Required empty public constructor
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_log, container, false);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        appContext = getContext().getApplicationContext();

        internetManager = InternetManager.getSharedInstance(appContext);

        DiskLogger diskLogger = DiskLogger.getSharedInstance(appContext);
        //  We don't want the session file generated when on this....
        diskLogger.stopSession();

        fab = view.findViewById(R.id.fab);
        if (fab != null) {
            fab.setOnClickListener(v -> {
                // The button does nothing until a log has been chosen or while no activity is
                // attached.
                if (selectedLog != null && activity != null) {
                    //  We prompt the user to supply log name and details before sending....
                    AppLogUploader.createLogUploadDialogBuilder(activity, (name, description) -> {
                        uploadLogWhenConnectivityAvailable(selectedLog, name, description);
                    }).show();
                }
            });

            // The button stays hidden until onLogFileSelected shows it.
            fab.hide();
        }

        /*
        *   When the user rotates the device while viewing a log, we want them to return to that
        *   log instead of the log list view.
        */
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_SELECTED_LOG) != null) {
            // Re-running onLogFileSelected restores both the log view and the visible button after
            // rotation.
            File selectedLog = (File) savedInstanceState.getSerializable(STATE_SELECTED_LOG);
            onLogFileSelected(selectedLog);
        } else {
            FragmentManager childFM = getChildFragmentManager();
            FragmentTransaction ft = childFM.beginTransaction();
            // The list is added without a back-stack entry, so it is the root that the log view
            // returns to.
            ft.replace(R.id.content, new AppLogListFragment())
                    .commit();
        }

        didSubmitLog = false;
        didLogSubmissionComplete = false;
    }


    @Override
    public String getSettingsTitle() {
        return null;
    }


    @Override
    public void onStart() {
        super.onStart();
        // This is paired with internetManager.stop() in onStop, so the connectivity source used
        // for uploads is started again each time the fragment becomes visible.
        internetManager.start("TYPE_ANY");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case android.R.id.home:
                // The toolbar home button uses the same back logic, so the pending-upload warning
                // also applies to it.
                onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }


    @Override
    public void onStop() {
        super.onStop();

        //  Start the session file usage again....
        //  but only if actually leaving app....
        if (activity != null && !activity.isChangingConfigurations()) {
            Timber.d("Starting new session");
            DiskLogger diskLogger = DiskLogger.getSharedInstance(appContext);
            diskLogger.startSession();
        }

        internetManager.stop();
    }


    @Override
    public boolean onBackPressed() {
        boolean handled;
        // The button is hidden and the title reset on every back press, including when the dialog
        // below then keeps the user on this screen.
        fab.hide();
        setTitle(getResources().getString(R.string.title_activity_app_log));


        // The warning shows only when an upload was requested but not yet reported, the log list
        // is showing and an activity exists. For example, after submitting from a log view, the
        // first back press (back stack 1) goes to the superclass; the next, on the list, shows the
        // dialog.
        if ( !didSubmitLog || didLogSubmissionComplete ||
             getChildFragmentManager().getBackStackEntryCount() > 0 || activity == null) {
            //  We have nothing extra to do if we haven't yet submitted a log or are completely done
            //  or have pop'd out of a fragment
            handled = super.onBackPressed();
        } else {
            //  We have submitted a log. Still waiting for it to complete...
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

            alertBuilder.setTitle("Log Uploading...");
            alertBuilder.setMessage("If you leave now, you'll likely re-connect to Hub Wi-Fi and the upload will fail. A message will appear at screen bottom when the upload completes. Stay awhile?");
            // A null listener just dismisses the dialog so the user stays; the negative button
            // finishes the whole activity.
            alertBuilder.setPositiveButton("Wait for upload", null);  //default is null on click
            alertBuilder.setNegativeButton("Leave (Upload might Fail)", (dialog, which) -> activity.finish());
            alertBuilder.show();
            handled = true;
        }

        return handled;
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // A back-stack entry exists only while a log view is open, and onLogFileSelected has then
        // set selectedLog, so it is not null here.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            Timber.d("Saving selected log state %s", selectedLog.getName());

            savedInstanceState.putSerializable(STATE_SELECTED_LOG, selectedLog);
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    //  AppLogAdapter.LogFileClickListener
    @Override
    public void onLogFileSelected(@NonNull File file) {
        // Remembered for the upload button and for onSaveInstanceState.
        selectedLog = file;

        FragmentManager childFM = getChildFragmentManager();
        FragmentTransaction ft = childFM.beginTransaction();

        // The back-stack entry lets back return to the list and tells onSaveInstanceState and
        // onBackPressed that a log is open.
        ft.replace(R.id.content, AppLogViewFragment.createInstance(file))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("logView")
                .commit();

        fab.show();
    }


    @Override
    public void onLogUploaded(boolean success) {
        String message = String.format("Log uploaded with success %b", success);
        // This is set whether or not the upload succeeded, so after a failed upload the back press
        // no longer warns.
        didLogSubmissionComplete = true;

        Timber.d(message);
        Util.debugToast(appContext, message, true);
    }




    private void uploadLogWhenConnectivityAvailable(@NonNull File log, @NonNull String title,
                                                    @NonNull String description) {

        // This is set before connectivity arrives, so leaving while still offline also triggers
        // the warning.
        didSubmitLog = true;

        // The first true emission uploads the log and offers it by email, then the subscription
        // ends. A false emission does nothing.
        internetManager.observeInternetConnectivity().filter(aBoolean -> aBoolean).take(1).subscribe(aBoolean -> {
            Timber.d("Internet connected!");
            if (aBoolean) {

                ArrayList<File> logs = new ArrayList<>(1);
                logs.add(log);

                // The result comes back through onLogUploaded, since this fragment is the
                // listener.
                AppLogUploader.uploadLogs(appContext, title, description, logs, this);

                // The log is emailed only if a copy was made in the shared logs directory and the
                // fragment is still attached to an activity.
                File logCopy = AppLogUploader.clearAndCopyToSharedLogsDir(appContext, log);

                if (logCopy != null && activity != null) {
                    ArrayList<File> logCopies = new ArrayList<>(1);
                    logCopies.add(logCopy);

                    AppLogUploader.emailLogs(activity, title, description, logCopies);
                }
            }
        });
    }
}
