/*
 * Shows one log file passed in as a fragment argument. On start it reads the whole file off the
 * main thread, runs the app-log analyzer on it, and puts the raw text and the summary into two
 * text views. The floating button opens an upload dialog. Submitting it waits for the first
 * connected state from the shared InternetManager, then uploads the log and emails a copy from the
 * shared logs directory. Log-file selections are passed on to a host activity that implements the
 * listener, and each subscription is cancelled by the lifecycle callbacks.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.InternetManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.log.AppLogUploader;
import com.ralrotor.app.log.LogAnalyzerKt;
import com.ralrotor.app.ui.adapter.AppLogAdapter;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.rx.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import timber.log.Timber;

public class AppLogViewFragment extends AbstractSettingsFragment implements AppLogAdapter.LogFileClickListener,
                                                                            AppLogUploader.LogSentListener {

    /**
     * Bundle key under which createInstance stores the log file as a Serializable.
     */
    private static final String ARG_FILE = "file";

    private Context appContext;
    private InternetManager internetManager;
    private TextView logTextView;
    private TextView summaryTextView;

    /**
     * Read back from the arguments in onViewCreated; getSettingsTitle and the upload button both
     * depend on it.
     */
    private File logFile;

    /**
     * The read job is cancelled in onStop, but the upload wait is cancelled only in onDestroy or
     * when a new upload replaces it.
     */
    private Subscription logSubscription;
    private Subscription uploadSubscription;

    public static AppLogViewFragment createInstance(@NonNull File logFile) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, logFile);

        AppLogViewFragment fragment = new AppLogViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the start("TYPE_ANY") call in onStart.
        internetManager.stop();
        // Stops a read still in progress from delivering text to the views after the fragment has
        // stopped.
        if (logSubscription != null) {
            logSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        if (uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Assigned before calling super so the field is already set while the superclass handles
        // onViewCreated.
        logFile = (File) getArguments().getSerializable(ARG_FILE);
        super.onViewCreated(view, savedInstanceState);

        appContext = getContext().getApplicationContext();
        // onViewCreated runs before onStart, so the manager exists when onStart calls start on it.
        internetManager = InternetManager.getSharedInstance(appContext);

        logTextView = (TextView) view.findViewById(R.id.log_text_view);
        summaryTextView = (TextView) view.findViewById(R.id.summary_view);
        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // Does nothing unless a file and the inherited activity reference are both present. The
        // dialog callback passes the entered title and description to the upload.
        fab.setOnClickListener(v -> {
            if (logFile != null && activity != null) {
                AppLogUploader.createLogUploadDialogBuilder(
                        activity, (title, desc) -> uploadLogWhenConnectivityAvailable(logFile, title, desc)).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_log_view, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        internetManager.start("TYPE_ANY");

        // Read and analyze the log off the main thread, then show text and summary on the main thread
        logSubscription = Observable.just(logFile)
                .observeOn(Schedulers.background)
                .flatMap(new Func1<File, Observable<Pair<String, String>>>() {
                    @Override
                    public Observable<Pair<String, String>> call(File file) {
                        Observable<Pair<String, String>> result;
                        BufferedReader br = null;
                        try {
                            // Builds the text line by line and ends every line with "\n". For
                            // example, a file holding "a\nb" with no final newline becomes
                            // "a\nb\n".
                            br = new BufferedReader(new FileReader(file));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }

                            String fileText = sb.toString();
                            // The same full text is passed to the analyzer, and its result is
                            // turned into the summary string.
                            String summary = LogAnalyzerKt.analyzeAppLog(fileText).toString(true);

                            result = Observable.just(new Pair<>(fileText, summary));
                        } catch (IOException e) {
                            Timber.e(e, "Failed to log file");
                            // On a read error nothing is emitted, so the subscriber never runs and
                            // both views keep their current text.
                            result = Observable.empty();
                        } finally {
                            // The reader is closed in finally so it is released on both the
                            // success and the error path.
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException e) {
                                    Timber.e(e, "Failed to close log file");
                                }
                            }
                        }

                        return result;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(logSummaryPair -> {
                    if (logTextView == null) {
                        Timber.w("TextView not ready when log parse complete");
                    }

                    logTextView.setText(logSummaryPair.first);
                    summaryTextView.setText(logSummaryPair.second);
                });
    }

    @Override
    public void onLogFileSelected(@NonNull File file) {
        Activity host = getActivity();

        // If the host activity does not implement the listener, the selection is ignored.
        if (host != null && host instanceof AppLogAdapter.LogFileClickListener) {
            ((AppLogAdapter.LogFileClickListener) host).onLogFileSelected(file);
        }
    }

    @Override
    public String getSettingsTitle() {
        // Valid only after onViewCreated has read logFile from the arguments.
        return logFile.getName();
    }

    private void uploadLogWhenConnectivityAvailable(@NonNull File log,
                                                    @NonNull String title,
                                                    @NonNull String description) {
        // The first true emission both uploads and emails the log.
        if (uploadSubscription != null) {
            // Cancels any upload still waiting for connectivity, so repeated submissions never
            // leave two pending uploads.
            uploadSubscription.unsubscribe();
        }
        // takeFirst skips false emissions, takes the first true one and completes. Because of
        // that, the isConnected check inside always passes.
        uploadSubscription = internetManager.observeInternetConnectivity().takeFirst(isConnected -> isConnected).subscribe(isConnected -> {
            Timber.d("Internet connected!");
            if (isConnected) {
                ArrayList<File> list = new ArrayList<>(1);
                list.add(log);

                // Passing this as the listener routes the upload result to onLogUploaded.
                AppLogUploader.uploadLogs(appContext, title, description, list, this);

                // The email is sent only when the copy into the shared logs directory returns a
                // file and the fragment still has an activity.
                File sharedLogFile = AppLogUploader.clearAndCopyToSharedLogsDir(appContext, log);

                if (sharedLogFile != null && activity != null) {
                    ArrayList<File> sharedList = new ArrayList<>(1);
                    sharedList.add(sharedLogFile);

                    AppLogUploader.emailLogs(activity, title, description, sharedList);
                }
            }
        });
    }

    @Override
    public void onLogUploaded(boolean success) {
        // For example, a successful upload produces "Log uploaded with success true", which is
        // logged and shown as a debug toast.
        String message = String.format("Log uploaded with success %b", success);
        Timber.d(message);
        Util.debugToast(appContext, message, true);
    }
}
