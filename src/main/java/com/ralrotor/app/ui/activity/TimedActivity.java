/*
 * Keeps two process-wide counts of visible app screens, one for started and one for resumed
 * activities, and uses their moves between zero and one to run app-wide work. When the started
 * count rises to one, onStart opens the analytics and disk-log sessions, logs device and hub
 * details and cancels the reset alarm. When onStop brings it back to zero, the session stops, the
 * hub connection closes and the reset alarm is set. The resumed count stops the BLE monitor
 * notifier on its first rise and starts it again when it falls to zero. A flag saved in the
 * instance state keeps configuration-change restarts out of both counts, and subclasses can open a
 * feedback dialog, optionally with a captured video frame as a screenshot.
 */
package com.ralrotor.app.ui.activity;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.autolaunch.BleMonitorNotifier;
import com.ralrotor.app.log.AppLogUploader;
import com.ralrotor.app.log.DiskLogger;
import com.ralrotor.app.log.DiskLoggerCrashListener;
import com.ralrotor.app.service.HubConnectionService;
import com.ralrotor.app.service.ResetAppReceiver;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.feedback.FeedbackData;
import com.ralrotor.app.ui.fragment.feedback.FeedbackSelectorDialogFragment;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * This Activity is used to track the usage period of the app.
 */
public class TimedActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every subclass instance; it counts timed activities between
     * onStart and onStop, leaving out restarts caused by configuration changes.
     */
    private static AtomicInteger activeActivities = new AtomicInteger(0);
    /**
     * Counts timed activities between onResume and onPause on the same terms, and
     * areActivitiesResumed reports whether it is above zero.
     */
    private static final AtomicInteger activitiesPauseResume = new AtomicInteger(0);
    private static final String ARG_WAS_CHANGING_CONFIGS = "ARG_CHANGING_CONFIGS";

    View fab;
    private ViewGroup rootViewGroup;

    /**
     * Read from the saved bundle in onCreate and written again in onSaveInstanceState; onStart
     * uses it so that a recreated instance is not counted a second time.
     */
    private boolean wasChangingConfigurations = false;
    /**
     * Set together with the flag above and cleared on the first onResume, so only that one resume
     * is left out of the resumed count.
     */
    private boolean skipNextResumeCount = false;
    /**
     * Used only when this activity opens the first session in onStart; onCreate resets it to
     * Default, so a subclass has to call setLaunchReason after super.onCreate for its value to
     * count.
     */
    private Analytics.LaunchReason launchReason = Analytics.LaunchReason.Default;
    /**
     * Kept so that onPause can dismiss a dialog opened by showFeedback.
     */
    FeedbackSelectorDialogFragment feedbackSelectorDialogFragment;

    protected void setLaunchReason(@NonNull Analytics.LaunchReason val) {
        this.launchReason = val;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rotating the device, for example, stores true in onSaveInstanceState, so the recreated
        // instance reads true here and skips both its start count and its first resume count.
        wasChangingConfigurations =
                savedInstanceState != null && savedInstanceState.getBoolean(ARG_WAS_CHANGING_CONFIGS);
        skipNextResumeCount = wasChangingConfigurations;
        setBlackNavigationBar();
        this.launchReason = Analytics.LaunchReason.Default;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Crash checking runs only while exactly one timed activity is counted as started.
        if (activeActivities.get() == 1) {
            DiskLoggerCrashListener.checkForCrashes(this);
        }

        // Pairs with the isChangingConfigurations() check in onPause, so a configuration change
        // neither increments nor decrements this count. Only the first resume after it is skipped.
        boolean skipCount = skipNextResumeCount;
        skipNextResumeCount = false;
        // Only the move from zero to one stops the notifier; any later resume while another timed
        // activity is already resumed just raises the count.
        if (!skipCount && activitiesPauseResume.incrementAndGet() == 1) {
            BleMonitorNotifier notifier = BleMonitorNotifier.getInstance(this);
            notifier.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: a pause during a configuration change leaves the count alone, and the
        // notifier starts again only when the count drops to zero.
        if (!isChangingConfigurations() && Util.decrementAbove0AndGet(activitiesPauseResume) == 0) {
            BleMonitorNotifier notifier = BleMonitorNotifier.getInstance(this);
            notifier.start();
        }
        removeLockScreenFlagIfNecessary();
        if (feedbackSelectorDialogFragment != null) {
            feedbackSelectorDialogFragment.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Also kept in the field so that getWasChangingConfiguration reports it for this instance;
        // the recreated instance reads the copy in the bundle.
        wasChangingConfigurations = isChangingConfigurations();
        bundle.putBoolean(ARG_WAS_CHANGING_CONFIGS, isChangingConfigurations());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Skipped for a recreated instance because the destroyed one's onStop did not decrement
        // during the configuration change, so the count still includes this screen.
        if (!wasChangingConfigurations) {
            if (activeActivities.incrementAndGet() == 1) {
                Analytics.startSession(launchReason);
                Context context = getApplicationContext();

                Timber.d("DiskLogger - starting on first TimedActivity onStart()");
                DiskLogger.getSharedInstance(context).startSession();

                HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
                if (hubManager.isPrimaryHubSet()) {
                    Analytics.logSelectedHub(context);
                }
                Analytics.logDeviceInfo();
                Analytics.logAvoidPoorNetworkEnabled(context);
                Analytics.AutoLaunchAnalytics.getSharedInstance().logAppLaunch();
                // Cancels the alarm that onStop sets when the last timed activity stops, so coming
                // back in time keeps the reset from firing.
                ResetAppReceiver.cancelResetAppAlarm(getApplicationContext());
            }
            Timber.d("onStart - %s - %d sessions.", getClass().getSimpleName(), activeActivities.get());
        }

        handleFeedbackFab();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Same exclusion as onStart, so a rotation neither ends the session nor sets the reset
        // alarm.
        if (!isChangingConfigurations()) {
            if (Util.decrementAbove0AndGet(activeActivities) == 0) {
                Analytics.stopSession(getApplicationContext());
                HubConnectionService.closeHub(getApplicationContext());
                // The activity goes in through a WeakReference, which on its own does not keep the
                // stopped activity from being garbage collected.
                ResetAppReceiver.setResetAppAlarm(getApplicationContext(), new WeakReference<>(this));
            }
            Timber.d("onStop - %s - %d sessions.", getClass().getSimpleName(), activeActivities.get());
        }

        // Runs on every stop, in addition to the call in onPause.
        removeLockScreenFlagIfNecessary();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, in addition to the call in onCreate.
        if (hasFocus) setBlackNavigationBar();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Only on API 21 and above; the system-bar-backgrounds flag has to be set for these bar colors
     * to take effect, and 0xFF000000 is opaque black.
     */
    private void setBlackNavigationBar() {
        if (Build.VERSION.SDK_INT >= 21) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(0xFF000000);
            w.setNavigationBarColor(0xFF000000);
        }
    }

    public static boolean areActivitiesStarted() {
        return activeActivities.get() > 0;
    }

    public static boolean areActivitiesResumed() {
        return activitiesPauseResume.get() > 0;
    }

    public boolean getWasChangingConfiguration() {
        return wasChangingConfigurations;
    }

    /**
     * Acts only when the developer preference for running behind the lock screen is on. If
     * FLAG_TURN_SCREEN_ON is set, the display state is ignored because the screen is about to turn
     * on. Otherwise FLAG_SHOW_WHEN_LOCKED is cleared and the lock-screen requirement reset only
     * when the display is off, and any other display state leaves the window as it is.
     */
    private void removeLockScreenFlagIfNecessary() {
        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(getApplicationContext());
        if (dpm.getAppBehindLockScreen()) {
            boolean hasTurnOnScreenFlag = (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) == WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (hasTurnOnScreenFlag) {
                Timber.d("Screen will turn on soon. Ignore current screen state");
            } else {
                int currentWindowState = getWindowManager().getDefaultDisplay().getState();
                switch (currentWindowState) {
                    case Display.STATE_OFF:
                        Timber.d("Screen was turned off. Removing flag");
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                        LockScreenWindowManager.setRequireLockScreenAbility(false);
                        break;
                }
            }

        }
    }

    private void handleFeedbackFab() {
    }

    /**
     * Inflates the button without attaching it and enlarges its margins so it clears a soft
     * navigation bar. In landscape the bar's height goes into the right margin, and in portrait
     * into the bottom margin. With marginPx 32 and a 96 px bar in portrait, the margins come out
     * as right 32 and bottom 128.
     */
    private View createFeedbackFab(ViewGroup rootViewGroup) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View fab = inflater.inflate(R.layout.layout_fab, rootViewGroup, false);

        Context context = getApplicationContext();
        int orientation = getResources().getConfiguration().orientation;

        FloatingActionButton fabButton = fab.findViewById(R.id.feedback_fab); // in layout_fab.xml
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) fabButton.getLayoutParams();
        int marginPx = ViewUtils.dpToPixel(context, 16);
        int bottomOffset = 0;

        if (ViewUtils.hasSoftNavigationBar(context)) {
            bottomOffset = ViewUtils.getNavigationBarHeight(context);
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            marginLayoutParams.setMargins(0, 0, marginPx + bottomOffset, marginPx);
        } else {
            marginLayoutParams.setMargins(0, 0, marginPx, marginPx + bottomOffset);
        }

        fabButton.setOnClickListener((view) -> {
            gatherAndSubmitFeedback();
        });

        return fab;
    }

    /**
     * Opens the dialog with no screenshot, using feedback data whose show and dismiss callbacks do
     * nothing.
     */
    public void gatherAndSubmitFeedback() {
        gatherAndSubmitFeedback(null, new FeedbackData(null,null) {
            @Override
            public void onShow() {

            }

            @Override
            public void onDismissed() {

            }
        });
    }

    /**
     * With a surface view, the dialog opens only inside the subscription, after the frame file is
     * emitted; without one it opens at once.
     */
    public void gatherAndSubmitFeedback(@Nullable RalroTorGLSurfaceView surfaceView, @NonNull FeedbackData feedbackData) {
        if (surfaceView != null) {
            Toast.makeText(getApplicationContext(), "Gathering Feedback Data...", Toast.LENGTH_SHORT).show();
           attemptFrameSave(surfaceView).subscribe(savedImageFile -> {
               feedbackData.setScreenshotFile(savedImageFile);
               showFeedback(feedbackData);
           });
        } else {
            showFeedback(feedbackData);
        }
     };

    private void showFeedback(FeedbackData data) {
            feedbackSelectorDialogFragment = FeedbackSelectorDialogFragment.Companion.createInstance(data);
            FragmentManager fm = getSupportFragmentManager();
            feedbackSelectorDialogFragment.show(fm, "Feedback Dialog");
    }

    /**
     * When the feedback directory can't be obtained, this emits null right away, so the dialog
     * opens with a null screenshot file. Otherwise the BehaviorSubject replays the last value to a
     * late subscriber, so a frame saved before subscribe is still delivered; the subject is never
     * completed.
     */
    public Observable<File> attemptFrameSave(@NonNull RalroTorGLSurfaceView surfaceView) {
        File feedbackDir = AppLogUploader.getAndPrepareFeedbackFilesDir(getApplicationContext());
        if (feedbackDir == null) {
            Timber.w("Failed to create or retrieve feedback file directory");
            return Observable.just(null);
        }
        // Format image name as a UNIX epoch time in milliseconds
        File frameFile = new File(
                feedbackDir,
                String.format(Locale.US, "videoframe-%d.jpeg", System.currentTimeMillis())
        );

        BehaviorSubject<File> frameSavedSubject = BehaviorSubject.create();

        surfaceView.getRenderer().saveFrameToFile(frameFile, savedImageFile -> {
            Timber.d("Saved frame!");
            frameSavedSubject.onNext(savedImageFile);
        });

        return frameSavedSubject.asObservable();
    }

}
