// Stand-in for net.hockeyapp.android.ExceptionHandler (HockeyApp SDK; the service is gone and its
// SDK is not in the build): saves an uncaught exception's stack trace, with the device details and
// the listener's description, as a .stacktrace file in the app's files directory
// (Constants.FILES_PATH), then hands the exception on to the handler it wraps.
package net.hockeyapp.android;

import android.os.Process;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    static final String CRASH_FILE_SUFFIX = ".stacktrace";

    /** Handlers wrapping handlers see the same exception; it is saved once. */
    private static Throwable lastSaved;

    private final Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private final boolean ignoreDefaultHandler;
    private CrashManagerListener listener;

    public ExceptionHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler,
                            CrashManagerListener listener, boolean ignoreDefaultHandler) {
        this.defaultExceptionHandler = defaultExceptionHandler;
        this.listener = listener;
        this.ignoreDefaultHandler = ignoreDefaultHandler;
    }

    void setListener(CrashManagerListener listener) {
        this.listener = listener;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        if (Constants.FILES_PATH != null && exception != lastSaved) {
            lastSaved = exception;
            save(thread, exception);
        }
        if (!ignoreDefaultHandler && defaultExceptionHandler != null) {
            defaultExceptionHandler.uncaughtException(thread, exception);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(10);
        }
    }

    private void save(Thread thread, Throwable exception) {
        File file = new File(Constants.FILES_PATH, System.currentTimeMillis() + CRASH_FILE_SUFFIX);
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("Package: " + Constants.APP_PACKAGE);
            out.println("Version: " + Constants.APP_VERSION + " (" + Constants.APP_VERSION_NAME + ")");
            out.println("Android: " + Constants.ANDROID_VERSION);
            out.println("Manufacturer: " + Constants.PHONE_MANUFACTURER);
            out.println("Model: " + Constants.PHONE_MODEL);
            out.println("Date: " + new Date());
            out.println("Thread: " + thread.getName());
            out.println();
            exception.printStackTrace(out);
            String description = listener != null ? listener.getDescription() : null;
            if (description != null && !description.isEmpty()) {
                out.println();
                out.println("Description:");
                out.println(description);
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("HockeyApp", "Failed to save crash to " + file, e);
        }
    }
}
