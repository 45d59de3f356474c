/*
 * Static helpers shared across the app: copying a stream into a file, hiding the soft keyboard,
 * checking Google Play services, an atomic decrement that stops at zero, converting lengths to
 * feet, relaunching the app process, and reading strings from resources and assets. The only state
 * the class holds is one constant request code, and each method works from its own arguments.
 * restartApp only shows a notice and defers to doRestart, which schedules the relaunch and then
 * ends the process.
 */
package com.ralrotor.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public class Util {

    /**
     * Copies the whole stream into the file in 2048-byte chunks, replacing any earlier contents,
     * and stops when read returns -1. The input stream is left open for the caller, and any
     * failure is rethrown after the output stream is closed.
     */
    public static void writeBytesToFile(InputStream inputStream, File file)
            throws IOException {
        FileOutputStream os = null;

        try {
            byte[] buffer = new byte[2048];
            int readLength;
            os = new FileOutputStream(file);
            // A read of 0 bytes still loops, so only end of stream (-1) stops the copy.
            while ((readLength = inputStream.read(buffer)) > -1) {
                os.write(buffer, 0, readLength);
            }
            os.close();
        } catch (Exception ex) {
            throw ex;
        } finally {
            // Makes sure the file is closed when the write loop throws before the close above is
            // reached.
            if (os != null) os.close();
        }
    }

    public static void debugToast(Context context, String message, boolean lengthLong) {
    }

    /**
     * This method closes the soft keyboard if it's open.
     * It uses the activity's currently focused view to get the window token.
     */
    public static void closeKeyboard(Activity activity) {

        // With no activity there is no window to hide the keyboard from, so nothing happens.
        if (activity == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, and the keyboard is left as it
        // is.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Request code handed to the Play services error dialog, so the activity can tell the dialog's
     * result apart from others.
     */
    private final static int GOOGLE_PLAY_REQUEST_CODE = 1001;

    /**
     * Returns true after showing the library's own error dialog whenever Play services is not in
     * the SUCCESS state, for example missing, outdated or disabled. False means no dialog was
     * shown and the caller may go on.
     */
    public static boolean shouldUpdatePlayServicesIfNeeded(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            googleAPI.showErrorDialogFragment(activity, result, GOOGLE_PLAY_REQUEST_CODE);
            return true;
        }
        return false;
    }

    /**
     * Does the same check as above but shows no dialog, so it only needs a Context.
     */
    public static boolean isPlayServicesUpdated(Context context) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * Lowers the counter by one only while it is above zero, retrying compareAndSet when another
     * thread changed it between the read and the swap. It returns the value read after the
     * attempt. Example: 3 becomes 2 and 2 is returned, while 0 or a negative value skips the loop
     * and is returned unchanged.
     */
    public static int decrementAbove0AndGet(AtomicInteger atomicInt) {
        int retVal = atomicInt.get();
        int val = atomicInt.get();
        boolean success = false;
        while (val > 0 && !success) {
            success = atomicInt.compareAndSet(val, val - 1);
            retVal = atomicInt.get();
            if (!success) {
                // Reloads the current value so the next compareAndSet compares against it; if the
                // value has meanwhile dropped to 0, the loop ends without a decrement.
                val = atomicInt.get();
            }
        }
        return retVal;
    }


    /**
     * Example: 24 inches gives 2 feet.
     */
    public static float inchesToFeet(float inches) {
        return (1f / 12f) * inches;
    }

    public static float centimetersToFeet(float centimeters) {
        // The factor is feet per centimetre, so 30.48 cm gives about 1.0 foot.
        return (0.0328084f) * centimeters;
    }

    /**
     * Shows a notice and then runs doRestart 500 ms later. The new Handler binds to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public static void restartApp(final Context c) {
        Toast.makeText(c, "Restarting Pearl", Toast.LENGTH_LONG).show();

        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                doRestart(c);
            }
        }, 500);
    }

    /**
     * Relaunches the app by scheduling its launch intent with AlarmManager 500 ms ahead and then
     * exiting, so the system starts a fresh process when the alarm fires. A null context, package
     * manager or launch intent, or any exception, only logs an error and leaves the app running.
     */
    public static void doRestart(Context c) {
        try {
            if (c != null) {
                PackageManager pm = c.getPackageManager();
                if (pm != null) {
                    Intent launchIntent = pm.getLaunchIntentForPackage(c.getPackageName());
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        int pendingIntentId = 223344;
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same
                        // request code and intent, so the one just built is used.
                        PendingIntent pendingIntent = PendingIntent.getActivity(c, pendingIntentId, launchIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
                        // Ends the process at once; the alarm is held by the system and outlives
                        // the process.
                        System.exit(0);
                    } else {
                        Timber.e("Was not able to restart application, mStartActivity null");
                    }
                } else {
                    Timber.e("Was not able to restart application, PM null");
                }
            } else {
                Timber.e("Was not able to restart application, Context null");
            }
        } catch (Exception ex) {
            Timber.e("Was not able to restart application");
        }
    }

    /**
     * Returns the formatted string resource, or null when the context is null, so callers must
     * handle a null result.
     */
    public static String safeGetString(Context context, @StringRes int stringRes, Object... formatArgs) {
        String safeString = null;
        if (context != null) {
            safeString = context.getString(stringRes, formatArgs);
        }
        return safeString;
    }

    /**
     * Reads a text asset as UTF-8 line by line and ends every line with \n, so a file with CRLF
     * endings comes back with LF only. On an encoding or read failure the error is logged and an
     * empty string is returned.
     */
    public static String readHtmlFromAssets(Activity activity, String filepath) {
        String htmlStr = "";
        InputStream is = null;
        try {
            is = activity.getAssets().open(filepath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                builder.append(line).append("\n");
                line = reader.readLine();
            }
            htmlStr = builder.toString();
            Timber.d("support/html - read html from file at " + filepath);
        } catch (UnsupportedEncodingException uee) {
            Timber.e(uee, "support/html - unsupported encoding for file at " + filepath);
        } catch (IOException ioe) {
            Timber.e(ioe, "support/html - could not read from file at " + filepath);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        return htmlStr;
    }
}
