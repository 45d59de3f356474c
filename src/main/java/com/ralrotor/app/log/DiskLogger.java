package com.ralrotor.app.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Timber tree that, besides logcat, writes every line logged during a session to a file of its own
 * in files/logs, as "time P/Tag : message" (LogAnalyzer searches these "Tag : message" forms).
 * Lines logged while no session is open reach logcat only. cleanup() removes old session files.
 */
public class DiskLogger extends Timber.DebugTree {

    private static final String TAG = "DiskLogger";
    private static final String LOG_DIR = "logs";
    private static final String FILE_PREFIX = "session-";
    private static final String FILE_SUFFIX = ".log";
    private static final String PRIORITIES = "VDIWEA";
    /** Session files older than this, or beyond the newest MAX_FILES, are deleted by cleanup. */
    private static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(7);
    private static final int MAX_FILES = 30;

    private static DiskLogger instance;

    private final File logDir;
    private final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US);
    private final SimpleDateFormat lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    @Nullable private File sessionFile;
    @Nullable private BufferedWriter writer;

    /**
     * Keeps the application context's files directory of the first call.
     */
    public static synchronized DiskLogger getSharedInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new DiskLogger(new File(context.getApplicationContext().getFilesDir(), LOG_DIR));
        }
        return instance;
    }

    private DiskLogger(File logDir) {
        this.logDir = logDir;
    }

    /**
     * Opens a new session file. Does nothing while a session is already open.
     */
    public synchronized void startSession() {
        if (writer != null) {
            return;
        }
        logDir.mkdirs();
        File file = new File(logDir, FILE_PREFIX + fileDateFormat.format(new Date()) + FILE_SUFFIX);
        try {
            writer = new BufferedWriter(new FileWriter(file, true));
            sessionFile = file;
        } catch (IOException e) {
            Log.w(TAG, "Failed to open session log " + file, e);
        }
    }

    /**
     * Closes the open session and returns its file, or null when no session was open.
     */
    @Nullable
    public synchronized File stopSession() {
        File file = sessionFile;
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.w(TAG, "Failed to close session log " + file, e);
            }
        }
        writer = null;
        sessionFile = null;
        return file;
    }

    /**
     * Records the exception that is about to end the process, then closes the session.
     */
    public synchronized void stopSessionWithUncaughtException(Throwable throwable) {
        write(Log.ERROR, TAG, "Uncaught exception, stopping session\n" + Log.getStackTraceString(throwable));
        stopSession();
    }

    /**
     * The session files, newest first.
     */
    @NonNull
    public synchronized List<File> getLogFiles() {
        File[] files = logDir.listFiles((dir, name) -> name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // The names hold the start time, so name order is time order.
        Collections.sort(list, (a, b) -> b.getName().compareTo(a.getName()));
        return list;
    }

    /**
     * Deletes session files older than 7 days and all but the newest 30; the open session stays.
     */
    public synchronized void cleanup() {
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        List<File> files = getLogFiles();
        int deleted = 0;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (!file.equals(sessionFile) && (i >= MAX_FILES || file.lastModified() < oldest) && file.delete()) {
                deleted++;
            }
        }
        Log.d(TAG, "cleanup deleted " + deleted + " of " + files.size() + " session logs");
    }

    @Override
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        super.log(priority, tag, message, t);
        synchronized (this) {
            write(priority, tag, message);
        }
    }

    private void write(int priority, String tag, String message) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(lineDateFormat.format(new Date()) + " " + PRIORITIES.charAt(priority - Log.VERBOSE)
                    + "/" + tag + " : " + message);
            writer.newLine();
            // Warnings and errors go to disk at once, so a killed process still leaves them.
            if (priority >= Log.WARN) {
                writer.flush();
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to write session log " + sessionFile, e);
        }
    }
}
