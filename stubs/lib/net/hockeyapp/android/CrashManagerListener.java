// Stand-in for net.hockeyapp.android.CrashManagerListener (HockeyApp SDK; the service is gone and
// its SDK is not in the build): the app's hooks into crash saving.
package net.hockeyapp.android;

public abstract class CrashManagerListener {

    /** Saved with the stack trace when a crash happens. */
    public String getDescription() {
        return null;
    }

    /** Sending attempts for a crash; kept for callers, as saved crashes now go to the log, which cannot fail. */
    public int getMaxRetryAttempts() {
        return 1;
    }
}
