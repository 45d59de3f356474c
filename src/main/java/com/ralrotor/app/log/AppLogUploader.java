package com.ralrotor.app.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralrotor.app.R;
import com.ralrotor.app.SafeSendFeedbackTask;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.app.ui.fragment.feedback.FeedbackData;
import com.ralrotor.firemarshal.av.HubFrame;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.tasks.SendFeedbackTask;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Sends logs and feedback. Uploads go as a multipart POST (SafeSendFeedbackTask) to the Logging
 * URL of the URL list; video feedback is queued in AppLogUploadManager, whose scheduled upload
 * sends it once the phone is off the hub Wi-Fi. Email goes through a share intent with copies
 * handed out by the FileProvider of authority PACKAGE.fileprovider over the cache directory.
 */
public class AppLogUploader {

    private static final String FEEDBACK_PATH = "/feedback/";
    /** SendFeedbackTask empties this cache folder after a successful upload. */
    private static final String FEEDBACK_FILES_DIR = "HockeyApp";
    private static final String SHARED_LOGS_DIR = "shared_logs";
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";
    private static final String VIDEO_FEEDBACK_TITLE = "Video feedback";

    public interface LogSentListener {
        void onLogUploaded(boolean success);
    }

    public interface LogDetailsListener {
        void onLogDetailsEntered(String title, String description);
    }

    private AppLogUploader() {
    }

    /**
     * Reports success when the logging server answers with a 2xx status; a failed URL load, a
     * network error or any other status reports failure.
     */
    public static void uploadLogs(Context context, String title, String description,
                                  List<File> files, @NonNull LogSentListener listener) {
        Context appContext = context.getApplicationContext();
        UrlLoader.Companion.getSharedInstance(appContext).getUrls()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(urls -> {
                    List<Uri> attachments = new ArrayList<>();
                    for (File file : files) {
                        attachments.add(Uri.fromFile(file));
                    }
                    Handler handler = new Handler(Looper.getMainLooper(), msg -> {
                        String status = msg.getData().getString(SendFeedbackTask.BUNDLE_FEEDBACK_STATUS);
                        Timber.d("Log upload '%s' finished with status %s", title, status);
                        listener.onLogUploaded(status != null && status.startsWith("2"));
                        return true;
                    });
                    Constants.loadFromContext(appContext);
                    new SafeSendFeedbackTask(appContext, urls.getLoggingUrl() + FEEDBACK_PATH,
                            Build.MANUFACTURER + " " + Build.MODEL, "", title, description,
                            attachments, null, handler, false).execute();
                }, throwable -> {
                    Timber.w(throwable, "Failed to load urls for log upload");
                    listener.onLogUploaded(false);
                });
    }

    /**
     * Empties the shared logs directory and copies file into it; returns the copy, or null when
     * the copy failed.
     */
    @Nullable
    public static File clearAndCopyToSharedLogsDir(Context context, File file) {
        File dir = new File(context.getCacheDir(), SHARED_LOGS_DIR);
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        dir.mkdirs();
        File copy = new File(dir, file.getName());
        try {
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy;
        } catch (IOException e) {
            Timber.w(e, "Failed to copy %s to shared logs", file);
            return null;
        }
    }

    /**
     * Offers the files, which must lie in the cache directory, to a mail app.
     */
    public static void emailLogs(Activity activity, String title, String description, ArrayList<File> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(activity,
                    activity.getPackageName() + FILE_PROVIDER_SUFFIX, file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, description)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.email_logs_chooser)));
    }

    /**
     * Asks for a title and a description; Send hands both to listener.
     */
    public static AlertDialog.Builder createLogUploadDialogBuilder(Activity activity, LogDetailsListener listener) {
        EditText titleInput = new EditText(activity);
        titleInput.setHint(R.string.log_upload_title_hint);
        titleInput.setSingleLine();
        EditText descriptionInput = new EditText(activity);
        descriptionInput.setHint(R.string.log_upload_description_hint);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.addView(titleInput);
        layout.addView(descriptionInput);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.log_upload_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.send, (dialog, which) -> listener.onLogDetailsEntered(
                        titleInput.getText().toString(), descriptionInput.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null);
    }

    /**
     * The directory feedback screenshots are saved in, created if needed; null when it can't be.
     */
    @Nullable
    public static File getAndPrepareFeedbackFilesDir(Context context) {
        File dir = new File(context.getCacheDir(), FEEDBACK_FILES_DIR);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /**
     * Asks for a title and description, then sends the feedback with its screenshot and frame and
     * emails a copy; feedbackData hears when the dialog shows and closes.
     */
    public static void showSendFeedbackDialog(Activity activity, FeedbackData feedbackData) {
        feedbackData.onShow();
        createLogUploadDialogBuilder(activity, (title, description) ->
                sendVideoFeedback(new WeakReference<>(activity), feedbackData.getScreenshotFile(),
                        feedbackData.getHubFrame(), title + ": " + description, true))
                .setOnDismissListener(dialog -> feedbackData.onDismissed())
                .show();
    }

    /**
     * Queues the feedback with the screenshot and the session log so far (the session goes on in
     * a new file), for upload by AppLogUploadManager; with sendEmail also offers them by email.
     */
    public static void sendVideoFeedback(WeakReference<Activity> activityRef, @Nullable File screenshot,
                                         @Nullable HubFrame hubFrame, String feedback, boolean sendEmail) {
        Activity activity = activityRef.get();
        if (activity == null) {
            Timber.w("No activity to send feedback from: %s", feedback);
            return;
        }
        Context context = activity.getApplicationContext();
        StringBuilder description = new StringBuilder(feedback);
        if (hubFrame != null) {
            description.append("\nFrame: ").append(hubFrame.type).append(' ')
                    .append(hubFrame.getFrameWidth()).append('x').append(hubFrame.getFrameHeight())
                    .append(hubFrame.getNightMode() ? " night mode" : "");
        }
        ArrayList<File> files = new ArrayList<>();
        if (screenshot != null) {
            files.add(screenshot);
        }
        DiskLogger diskLogger = DiskLogger.getSharedInstance(context);
        File sessionLog = diskLogger.stopSession();
        diskLogger.startSession();
        if (sessionLog != null) {
            files.add(sessionLog);
        }
        AppLogUploadManager.Companion.getSharedInstance(context)
                .addItem(VIDEO_FEEDBACK_TITLE, description.toString(), files);
        Timber.d("Queued feedback '%s' with %d files", feedback, files.size());

        if (sendEmail) {
            ArrayList<File> emailFiles = new ArrayList<>();
            if (sessionLog != null) {
                File logCopy = clearAndCopyToSharedLogsDir(context, sessionLog);
                if (logCopy != null) {
                    emailFiles.add(logCopy);
                }
            }
            if (screenshot != null) {
                emailFiles.add(screenshot);
            }
            emailLogs(activity, VIDEO_FEEDBACK_TITLE, description.toString(), emailFiles);
        }
    }
}
