package com.ralrotor.app.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import timber.log.Timber;

/**
 * Class to overcome limitations of the HockeyApp crash logger by attaching a disk log as
 * well as the normal device information
 */
public class DiskLoggerCrashListener extends CrashManagerListener{

    private Context appContext;

    private DiskLoggerCrashListener(Context context) {
        appContext = context;
    }

    /**Appends the DiskLogger file when sending to HockeyApp.*/
    @Override
    public String getDescription() {
        String logContent = "";
        final DiskLogger logger = DiskLogger.getSharedInstance(appContext);

        final File sessionLog = logger.stopSession();
        if( sessionLog != null) {

            try (BufferedReader br = new BufferedReader(new FileReader(sessionLog))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while( (line = br.readLine()) != null ) {

                    sb.append(line);
                    sb.append(java.lang.System.getProperty("line.separator"));
                }

                Timber.d("Attached %d char session log to crash", sb.length());
                logContent = sb.toString();
            }
            catch (IOException e) {
                Timber.e(e, "Failed to read session log %s", sessionLog.getAbsolutePath());
            }
        }
        return logContent;
    }

    /** Sets up crash checks and the custom/overriding crash log retrieving exception handler.
     *  @param context - the calling activity.*/
    public static void checkForCrashes(Context context) {
        Context appContext = context.getApplicationContext();

        // Wrap the default exception handler, then register the crash manager with a listener that
        // attaches the session log
        Thread.setDefaultUncaughtExceptionHandler(
                new DiskLoggerExceptionHandler(appContext, Thread.getDefaultUncaughtExceptionHandler(), null, false));

        CrashManager.register(context, "YOUR_HOCKEYAPP_APP_ID", new DiskLoggerCrashListener(appContext));
    }


    @Override
    public int getMaxRetryAttempts() {
        return 10;
    }
}
