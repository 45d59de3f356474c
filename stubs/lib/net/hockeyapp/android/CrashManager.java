// Stand-in for net.hockeyapp.android.CrashManager (HockeyApp SDK; the service is gone and its SDK is
// not in the build, so the app id is not used): register() makes sure an ExceptionHandler with the
// listener saves uncaught exceptions, and, as there is no server to send them to, writes each crash
// saved by an earlier run to the log (Timber) and deletes it.
package net.hockeyapp.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import timber.log.Timber;

public final class CrashManager {

    private CrashManager() {
    }

    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
        Constants.loadFromContext(context);
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ExceptionHandler) {
            ((ExceptionHandler) current).setListener(listener);
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current, listener, false));
        }

        File[] crashes = new File(Constants.FILES_PATH).listFiles(
                (dir, name) -> name.endsWith(ExceptionHandler.CRASH_FILE_SUFFIX));
        if (crashes == null) {
            return;
        }
        for (File crash : crashes) {
            try {
                Timber.tag("CrashManager").e("Crash saved by an earlier run (%s):\n%s", crash.getName(),
                        new String(Files.readAllBytes(crash.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Timber.tag("CrashManager").w(e, "Failed to read crash %s", crash);
            }
            crash.delete();
        }
    }
}
