package com.ralrotor.app.log;

import android.content.Context;

import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.ExceptionHandler;

/** Extends the standard HockeyApp crash handler in order to stop the session log recording
 * on an uncaught exception, without having to duplicate the base code.
 */
public class DiskLoggerExceptionHandler extends ExceptionHandler {

    private Context appContext;

    public DiskLoggerExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultExceptionHandler, CrashManagerListener crashListener, boolean ignoreDefaultHandler) {
        super(defaultExceptionHandler, crashListener, ignoreDefaultHandler);
        appContext = context;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        DiskLogger logger = DiskLogger.getSharedInstance(appContext);

        // Stop the session log, recording the uncaught exception
        logger.stopSessionWithUncaughtException(e);

        super.uncaughtException(t, e);
    }
}
