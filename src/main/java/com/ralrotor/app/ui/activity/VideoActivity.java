/*
 * Hosts the stream-viewing screen around a VideoFragment and turns the fragment's playback
 * callbacks into overlays, animations and screen changes. onCreate sends the user to onboarding or
 * policy screens when needed; otherwise it binds the alert and overlay views and builds the three
 * animators that later methods rely on. onStart starts the hub manager, sets lock-screen window
 * flags and subscribes to low-battery hub events, and onStop releases those subscriptions. End,
 * failure and stall callbacks share fadeOverlayView's alpha, lastStallState and isVideoStalled.
 * didStartVideoEndActivity lets at most one end or error screen open between resumes.
 */
package com.ralrotor.app.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ralrotor.app.AppConstants;
import com.ralrotor.app.LockScreenWindowManager;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.VideoErrorResult;
import com.ralrotor.app.db.DatabaseManager;
import com.ralrotor.app.db.StreamDao;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.rest.CustomerServiceInfoBuilder;
import com.ralrotor.app.service.HubConnectionService;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.VideoFragment;
import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.RvuStateManager;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.rx.Schedulers;
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Allows user to view the stream.
 */
public class VideoActivity extends ImmersiveActivity {

    public static final String EXTRA_SHOULD_TURN_SCREEN_ON = "extra_should_turn_screen_on";
    public static final String EXTRA_IS_AUTOLAUNCH = "extra_is_autolaunch";
    private static final String EXTRA_SHOW_GRAY_LOADING_EXTRA = "extraShowGrayLoading";
    /**
     * Request code for the end screen; onActivityResult checks it to decide whether to show the
     * gray loading overlay on return.
     */
    private static final int VIDEO_END_REQUEST_CODE = 100;
    private static final int FADE_TO_LOCK_SCREEN_TIME_MS = 200;
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * One full spinner turn: TOTAL_INTERVALS steps of SPINNER_INTERVAL_DEGREES played over this
     * many milliseconds, repeated.
     */
    private static final int ROTATION_DURATION_MS = 1000;
    private static final int SPINNER_INTERVAL_DEGREES = 30; // 360 / 12
    private static final int TOTAL_INTERVALS = 12;
    /**
     * Length of the end-of-video dim; when it finishes uncancelled, the end screen is opened.
     */
    public static final int VIDEO_END_DIM_DURATION_MS = 4500;
    /**
     * Length of each stall dim transition, from the current alpha to the stall or deep-stall
     * opacity.
     */
    public static final int VIDEO_STALL_DIM_DURATION_MS = 320;

    /**
     * Kept so onStop can dismiss the OBD result dialog if it is still open.
     */
    AlertDialog obdStateResultDialog;

    private VideoFragment videoFragment;
    private View lowBatteryContainer;
    private View lowBatteryIcon;
    private View lowBatteryText;
    private View lowBatteryInfo;
    private View overheatText;
    private View overheatInfo;
    private View fadeOverlayView;
    private View grayOverlayView;
    private View videoStallOverlay;

    private Analytics firemarshalAnalytics;
    private DeveloperPreferenceManager devPrefManager;
    private Subscription batterySubscription;
    /**
     * Set by switchToVideoEndActivity(Intent, boolean) and cleared in onResume, so duplicate end
     * or failure callbacks open only one screen per visit.
     */
    private boolean didStartVideoEndActivity;
    /**
     * Built in setUpGrayLoadingScreen, started by showGraySpinnerOverlay and cancelled in onPause.
     */
    private ValueAnimator rotateAnimator;
    /**
     * Set when the end screen returns RESULT_OK, saved in the instance state bundle, and cleared
     * by onVideoLoaded; onResume shows the spinner overlay while it is true.
     */
    private boolean shouldShowGrayLoading = false;
    private boolean isVideoStalled = false;
    private PreferencesManager preferencesManager;
    
    private AlertDialog phoneUnlockDialog;

    /**
     * Static, so it outlives a single activity instance; the VideoActivity analytics event is
     * logged once per process rather than on every onStart.
     */
    private static Boolean activityInitFlag = false;

    /**
     * Stall level shared by the stall handlers: 0 is no stall, 1 is a normal stall, 2 is a deep
     * stall; cancelVideoEndFadeAnimator reads it to restore the matching overlay opacity.
     */
    private int lastStallState = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gray overlay is shown only when the end screen returns RESULT_OK; onActivityResult
        // runs before onResume, which then shows the overlay.
        switch (requestCode){
            case VIDEO_END_REQUEST_CODE:
                switch (resultCode){
                    case Activity.RESULT_OK:
                        shouldShowGrayLoading = true;
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity's default back runs only when the fragment
        // reports it did not consume it.
        if (!videoFragment.onBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handle intents that use URIs, e.g. for deep linking.
        Uri data = intent.getData();
        if (data != null) {
            handleIntentUri(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("Lifecycle - onCreate");
        // Started before any layout work, so the hub Wi-Fi connection attempt is already under way
        // while the screen is being built.
        preWarmHubTransport();
        super.onCreate(savedInstanceState);

        preferencesManager = PreferencesManager.getInstance(getApplicationContext());
        devPrefManager = DeveloperPreferenceManager.getInstance(getApplicationContext());
        // Cleared on every creation; recordStreamError later sets it to "stream_failed" when a
        // stream fails.
        preferencesManager.clearLastStreamInfo();

        // Handle intents that use URIs, e.g. for deep linking.
        Uri data = getIntent().getData();
        if (data != null) {
            handleIntentUri(data);
        }

        // The availability result is only logged; startup goes on whether or not the services are
        // present.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS){
            Timber.d("Google Play Services Connected");
        } else {
            Timber.w("Google Play Services not available. Code %d", result);
        }

        setContentView(R.layout.activity_video);

        // Must follow setContentView, because the fragment is declared in that layout.
        videoFragment = (VideoFragment) getSupportFragmentManager().findFragmentById(R.id.videoFragment);
        if(savedInstanceState != null){
            shouldShowGrayLoading = savedInstanceState.getBoolean(EXTRA_SHOW_GRAY_LOADING_EXTRA, false);
        }

        // CLEAR_TOP followed by finish() takes this activity off the back stack while onboarding
        // runs.
        if (shouldShowOnboarding()) {
            Timber.d("Redirecting to IntroActivity for onboarding");
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            // When no version has been stored yet, the current one is recorded as accepted, so the
            // check below redirects only users whose stored version is older, e.g. stored 2
            // against a current 3.
            if(!preferencesManager.isAcceptedTosVersionSet()) {
                preferencesManager.setAcceptedTosVersion(AppConstants.TOS_VERSION);
            }

            if(!preferencesManager.isAcceptedPrivacyVersionSet()) {
                preferencesManager.setAcceptedPrivacyVersion(AppConstants.PRIVACY_VERSION);
            }

            if(preferencesManager.getAcceptedTosVersion() < AppConstants.TOS_VERSION || preferencesManager.getAcceptedPrivacyVersion() < AppConstants.PRIVACY_VERSION) {
                Timber.d("redirecting to PrivacyPolicyActivity");
                Intent intent = new Intent(this, PrivacyPolicyActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else{
                // Views are bound only on this path; hideBatteryAlert and showDisabledAlert
                // null-check lowBatteryContainer for that reason.
                lowBatteryContainer = findViewById(R.id.low_battery_container);
                // Setting a click listener makes the container clickable, so taps on the alert are
                // consumed there.
                lowBatteryContainer.setOnClickListener(
                        (view) -> {
                        }
                );
                lowBatteryIcon = findViewById(R.id.license_plate);
                lowBatteryText = findViewById(R.id.battery_text);
                lowBatteryInfo = findViewById(R.id.battery_info);
                overheatText = findViewById(R.id.overheat_text);
                overheatInfo = findViewById(R.id.overheat_info);
                fadeOverlayView = findViewById(R.id.fade_overlay);
                grayOverlayView = findViewById(R.id.gray_overlay);
                videoStallOverlay = findViewById(R.id.video_stall_overlay);

                // These setups need fadeOverlayView and the loading views bound above, and must
                // finish before onStart or onResume use the animators.
                setupVideoStallFadeAnimator();
                setUpVideoEndFadeAnimatorSet();
                setUpGrayLoadingScreen();
                firemarshalAnalytics = Analytics.getSharedInstance();
            }
        }
    }

    private void handleIntentUri(Uri data) {
        Timber.d("Got URI: %s", data);
        String host = data.getHost();
        // Only links for a single host are acted on; other URIs are logged and ignored.
        if ("rearview.example".equals(host)) {
            String path = data.getPath();
            // Group 1 captures "enable" or "disable" and group 2 the rest of the path as the hub
            // serial number; e.g. "/appcs/obd-disable/ABC" gives "disable" and "ABC".
            String regex = "^/appcs/obd-(enable|disable)/(.+)$";
            Pattern p = Pattern.compile(regex);
            // matches() checks the whole path; find() is then needed to fill the matcher's groups.
            if (path.matches(regex)) {
                setLaunchReason(com.ralrotor.app.Analytics.LaunchReason.Url);

                Matcher m = p.matcher(path);
                if (m.find()) {
                    String enableDisable = m.group(1);
                    String hubSN = m.group(2);
                    String obdState;

                    com.ralrotor.firemarshal.PreferencesManager firemarshalPrefs =
                            com.ralrotor.firemarshal.PreferencesManager.getInstance(getApplicationContext());
                    // The request is ignored unless the serial in the link matches the stored
                    // primary hub serial.
                    if (!hubSN.equals(firemarshalPrefs.getHubSerialNumber())) {
                        Timber.d("Hub serial number did not match.");
                        return;
                    }

                    // Only the value equal to the disable string resource sends "disabled"; any
                    // other captured value sends an empty state string.
                    if (enableDisable.equals(getString(R.string.obd_disable_can_check))) {
                        obdState = "disabled";
                    } else {
                        obdState = "";
                    }

                    HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
                    // Both steps come back on the main thread so the result dialog can be created
                    // there; failures are only logged and show no dialog.
                    hubManager.getPrimaryHub().observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    primaryHub -> {
                                        primaryHub.updateObdInterfaceState(obdState).observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(result -> showObdStateAlertDialog(result.thriftError),
                                                        throwable -> Timber.d("Error updating OBD Interface State."));
                                    },
                                    throwable -> Timber.d("Error getting primary hub.")
                            );
                }
            }
        }
    }

    private void showObdStateAlertDialog(com.ralrotor.firemarshal.thrift.generated.common.Error error) {
        String title;
        // Only NoError counts as success; every other error code gets the failure title and
        // message.
        if (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
            title = getString(R.string.obd_state_change_success);
        } else {
            title = getString(R.string.obd_state_change_failure);
        }
        String message = error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError
                ? getString(R.string.obd_state_change_success_message)
                : getString(R.string.obd_state_change_failure_message);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button closes it; onStop also dismisses it.
        alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.ok), (dialog, which) -> { });
        obdStateResultDialog = alertDialogBuilder.create();
        obdStateResultDialog.show();
    }

    /**
     * Returns true only when a visible alert was hidden, so callers can tell whether the call
     * consumed the action.
     */
    public boolean hideBatteryAlert() {
        if (lowBatteryContainer != null && lowBatteryContainer.getVisibility() == View.VISIBLE) {
            lowBatteryContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Reuses the battery alert container but shows only the overheat text, hiding the battery
     * icon, text and both info views.
     */
    public boolean showDisabledAlert() {
        Timber.d("Alerts disabled event triggered");
        if (lowBatteryContainer != null) {
            lowBatteryContainer.setVisibility(View.VISIBLE);
            lowBatteryIcon.setVisibility(View.GONE);
            lowBatteryText.setVisibility(View.GONE);
            lowBatteryInfo.setVisibility(View.GONE);
            overheatText.setVisibility(View.VISIBLE);
            overheatInfo.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(EXTRA_SHOW_GRAY_LOADING_EXTRA, shouldShowGrayLoading);
    }

    @Override
    protected void onStart() {
        Timber.d("Lifecycle - onStart");

        Intent intent = getIntent();
        // The auto-launch extra is read before super.onStart so the launch reason is set first,
        // then reset to false in the intent.
        boolean isAutoLaunch = (intent != null && intent.getBooleanExtra(EXTRA_IS_AUTOLAUNCH, false));
        if(isAutoLaunch){
            setLaunchReason(com.ralrotor.app.Analytics.LaunchReason.AutoLaunch);

            //Clear the intent so that we don't double count.
            intent.putExtra(VideoActivity.EXTRA_IS_AUTOLAUNCH, false);
        }

        super.onStart();

        // The hub manager is started only once onboarding is complete; during onboarding this
        // activity redirects and finishes.
        if(!shouldShowOnboarding()) {
            Timber.d("VideoActivity starting (No onboarding). Starting HubManager");
            HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
            hubManager.start();
        }

        // The turn-screen-on extra is consumed once and reset, so a later onStart on the same
        // intent does not wake the screen again.
        boolean shouldTurnOnScreen = false;
        if(intent != null){
            shouldTurnOnScreen = intent.getBooleanExtra(EXTRA_SHOULD_TURN_SCREEN_ON, false);
            intent.putExtra(EXTRA_SHOULD_TURN_SCREEN_ON, false);
        }

        Window window = getWindow();
        // Once an auto-launch sets the lock-screen requirement, later starts keep showing over the
        // lock screen for as long as doesRequireLockScreenAbility reports it.
        if (LockScreenWindowManager.doesRequireLockScreenAbility() || isAutoLaunch){
            LockScreenWindowManager.setRequireLockScreenAbility(true);
            Timber.d("Turn screen on: %s", shouldTurnOnScreen);
            if(shouldTurnOnScreen) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }else{
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        }

        // Called again in onResume; both calls cancel a pending hub close when the screen becomes
        // visible.
        HubConnectionService.cancelCloseHub(getApplicationContext());

        if(!activityInitFlag) {
            activityInitFlag = true;
            com.ralrotor.app.Analytics.logEvent(Priority.ESC_INFO, com.ralrotor.app.Analytics.Event.VideoActivity);
        }
        Boolean shouldMaxBrightness = PreferencesManager.getInstance(getApplicationContext()).isMaxBrightness();
        setMaxWindowBrightness(shouldMaxBrightness);
        // Stall and overlay state is reset on every start, so an alert or dim from a previous
        // visit does not carry over.
        isVideoStalled = false;
        lowBatteryContainer.setVisibility(View.GONE);
        videoStallOverlay.setVisibility(View.GONE);
        lastStallState = 0;
        fadeOverlayView.setAlpha(0f);
        // Resubscribes on each start; onStop unsubscribes, so hub events are handled only while
        // the activity is started.
        setupBatteryEvents();
        com.ralrotor.app.Analytics.logCurrentUserSettings(getApplicationContext());
    }

    @Override
    protected void onStop() {
        Timber.d("Lifecycle - onStop");
        super.onStop();

        // Both the hub lookup and the event stream are released; battery events that arrive while
        // stopped are not handled.
        if(batterySubscription != null) {
            batterySubscription.unsubscribe();
            batterySubscription = null;
        }

        if(batteryEventSubscription != null) {
            batteryEventSubscription.unsubscribe();
            batteryEventSubscription = null;
        }

        if (obdStateResultDialog != null) {
            obdStateResultDialog.dismiss();
            obdStateResultDialog = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Timber.d("Lifecycle - onPause");
        // Stops the spinner while paused; onResume restarts it through showGraySpinnerOverlay if
        // shouldShowGrayLoading is still set.
        rotateAnimator.cancel();

        if(feedbackSelectorDialogFragment != null) {
            feedbackSelectorDialogFragment.dismiss();
        }

        if(phoneUnlockDialog != null) {
            phoneUnlockDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        Timber.d("Lifecycle - onResume");
        super.onResume();

        HubConnectionService.cancelCloseHub(getApplicationContext());
        if(shouldShowGrayLoading){
            showGraySpinnerOverlay();
        }

        // Reopens the guard so a new end or error screen can be launched after the user comes
        // back.
        didStartVideoEndActivity = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch, including ones child views consume, cancels a running end-of-video fade,
        // which stops the automatic switch to the end screen and restores the stall-level opacity.
        cancelVideoEndFadeAnimator();
        return super.dispatchTouchEvent(event);
    }

    private void setMaxWindowBrightness(Boolean shouldMaxBrightness) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if(shouldMaxBrightness) {
            // 1f forces full brightness; -1f is the negative "no override" value, which hands
            // brightness back to the system setting.
            layoutParams.screenBrightness = 1f;
            getWindow().setAttributes(layoutParams);
        } else {
            layoutParams.screenBrightness = -1f;
            getWindow().setAttributes(layoutParams);
        }
    }

    private Subscription batteryEventSubscription;

    /**
     * Subscribe to battery events and react if battery gets low.
     */
    private void setupBatteryEvents() {
        // The previous lookup is dropped so repeated onStart calls do not stack subscriptions.
        if (batterySubscription != null) {
            batterySubscription.unsubscribe();
        }

        // first() takes only the first primary hub emitted; a later change of hub does not
        // resubscribe to its events.
        batterySubscription =
                HubManager.getSharedInstance(getApplicationContext())
                        .getPrimaryHub()
                        .subscribeOn(Schedulers.background)
                        .first()
                        .subscribe(
                                primaryHub -> subscribeToBatteryEvents(primaryHub),
                                throwable -> Timber.d("Failed to get primary hub.")
                        );
    }

    /**
     * Subscribe to battery events for a hub.
     */
    /* package */ final void subscribeToBatteryEvents(@NonNull HubManager.Hub hub) {
        // Any earlier event stream is dropped first, so only one hub's battery events drive the
        // alert.
        if (batteryEventSubscription != null) {
            batteryEventSubscription.unsubscribe();
        }

        // Events are filtered by name, and each matching event shows the battery alert again and
        // logs analytics; repeats are not collapsed.
        batteryEventSubscription = hub.observeHubEvents()
                .filter(hubEvent -> hubEvent.event.equals("rsmd.battery"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        hubEvent -> {
                            Timber.d("Low battery event triggered");
                            if (lowBatteryContainer != null) {
                                lowBatteryContainer.setVisibility(View.VISIBLE);
                                overheatText.setVisibility(View.GONE);
                                overheatInfo.setVisibility(View.GONE);
                                lowBatteryIcon.setVisibility(View.VISIBLE);
                                lowBatteryText.setVisibility(View.VISIBLE);
                                lowBatteryInfo.setVisibility(View.VISIBLE);
                                com.ralrotor.app.Analytics.logLowBatteryEvent();
                            }
                        },
                        throwable -> Timber.e(throwable, "Failed to subscribe to low battery event")
                );
    }

    /**
     * Get the hub, get the transport and attempt a connection. This is done to ensure any subsequent connection menus
     * are faster
     */
    private void preWarmHubTransport() {
        Observable<HubManager.Hub> hubObservable = HubManager.getSharedInstance(getApplicationContext()).getPrimaryHub();

        // The connection result is ignored and the subscription is not kept; a failure is only
        // logged.
        hubObservable
                .flatMap(
                        hub -> hub.connectHubWiFi()
                )
                .subscribe(
                        connection -> {},
                        throwable -> Timber.w("Failed to pre-warm Hub transport")
                );
    }

    public void onLowBatteryInfoClick(View view) {
        Intent intent = new Intent(this, HelpRechargeActivity.class);
        // The stop reason is recorded before the help screen starts, so the session is attributed
        // to charging.
        firemarshalAnalytics.setStoppedVideoReason(Analytics.EventType.ChargeBattery);
        startActivity(intent);
    }

    public void onHubOverheatedInfoClick(View view) {
    }

    public void onVideoEnded(boolean withFade) {
        // Posted to the UI thread, so callers may report the end from any thread.
        runOnUiThread(() -> {
            // Cancelling marks the running fade as cancelled, so its end callback does not switch
            // screens; a new start clears that mark.
            if(ViewUtils.isAnimationRunning(videoEndFadeAnimator)){
                cancelVideoEndFadeAnimator();
            }

            if (withFade) {
                startVideoEndFadeOut();
                firemarshalAnalytics.setLastState(Analytics.LastVideoState.FadingVideoState);
            } else {
                switchToVideoEndActivity();
            }
        });
    }

    /**
     * Display the screen matching the failure of the stream, checking for an RVU cause where relevant.
     *
     * @param error an instance of VideoErrorResult containing relevant error information from a failed stream
     */
    public void onVideoFailed(@NonNull VideoErrorResult error) {

        // Defaults to starting for result, so an end screen that returns RESULT_OK sets up the
        // gray loading overlay.
        boolean startForResult = true;
        if (VideoErrorResult.ErrorType.TargetWifiNotFound == error.getErrorType()) {
            com.ralrotor.app.Analytics.setSessionDestination(com.ralrotor.app.Analytics.LaunchDestination.OutOfRange, false);
        }

        Intent intent;
        switch(error.getErrorType()){
            // Catch-all and no-frame failures open the retry screen with the generic message and
            // do not wait for a result.
            case HubCatchAll:
            case NoFrame:
                startForResult = false;
                String msg = getString(R.string.generic_error);
                intent = RetryVideoErrorActivity.Companion.getRetryVideoIntent(getApplicationContext(), msg);
                break;
            case WifiDisabled:
                startForResult = false;
                intent = new Intent(getApplicationContext(), WifiDisabledActivity.class);
                break;
            // Every other type opens the end screen with the error parcelled under
            // "extraErrorResult".
            default:
                Bundle extras = new Bundle();
                extras.putParcelable("extraErrorResult", error);
                intent = new Intent(getApplicationContext(), VideoEndActivity.class);
                intent.putExtras(extras);
                break;
        }

        // Check if we should check for RVU to determine exit reason to the user
        if (shouldCheckRvuError(error)) {
            // Only TargetWifiNotFound and AppGeneric reach this path, both handled by the default
            // branch, and the calls below always start for result.
            StreamDao sd = DatabaseManager.getStreamDao(getApplicationContext());
            HubManager.getSharedInstance(getApplicationContext()).getPrimaryHub()
                    .observeOn(Schedulers.background)
                    .flatMap(hub -> sd.getLastStream(hub.bleBeaconUuid))
                    .first()
                    .flatMap(info -> { //get time in seconds since the last video
                        // Integer division truncates to whole seconds, e.g. a stream that ended
                        // 90,500 ms ago gives 90.
                        long secondsSinceLastVidEnd = (System.currentTimeMillis() - info.getTime()) / 1000;
                        return RvuStateManager.Companion.getSharedInstance(getApplicationContext()).scanBleForRvuState(secondsSinceLastVidEnd);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            (rvu) -> {
                                Intent intentToStart = intent;
                                // If the RVU is due to the Hub being shut down, show the hub shutdown error instead
                                if (Objects.equals(rvu.reason, "rearvision_unavailable.hub_shutdown")) {
                                    Bundle extras = new Bundle();
                                    extras.putParcelable("extraErrorResult", error);
                                    error.setErrorType(VideoErrorResult.ErrorType.HubShutdown);
                                    intentToStart = new Intent(getApplicationContext(), VideoEndActivity.class);
                                    intentToStart.putExtras(extras);
                                }
                                // RVU data is logged only if no end screen has been started yet,
                                // so a late scan after the screen opened is not recorded.
                                if (!didStartVideoEndActivity) {
                                    Timber.d("logging rvu data %s", rvu);
                                    // log RVU data
                                    Analytics.getSharedInstance().logRvu(rvu);
                                }
                                showVideoEndWithError(intentToStart, true, error);
                            },
                            (throwable) -> {
                                // If the hub, last stream or RVU scan fails, the intent chosen by
                                // the switch above is used unchanged.
                                Timber.w("Failed to detect cause of RVU %s", throwable.getMessage());
                                showVideoEndWithError(intent, true, error);
                            }
                    );
        } else {
            showVideoEndWithError(intent, startForResult, error);
        }
    }

    public void onVideoStallStarted() {
        // isVideoStalled lets cancelVideoEndFadeAnimator restore the stall dim instead of clearing
        // it.
        isVideoStalled = true;
        handleVideoStallFadeOut();

        // A normal stall only dims the video; the stall overlay view is shown only for a deep
        // stall.
        videoStallOverlay.setVisibility(View.GONE);

        firemarshalAnalytics.setLastState(Analytics.LastVideoState.StalledVideoState);
    }

    public void onDeepVideoStallStarted() {
        isVideoStalled = true;
        handleVideoDeepStallFadeOut();

        videoStallOverlay.setVisibility(View.VISIBLE);

        firemarshalAnalytics.setLastState(Analytics.LastVideoState.DeepStallVideoState);
    }

    public void onVideoStallEnded() {
        isVideoStalled = false;
        cancelVideoStallFadeOut();

        videoStallOverlay.setVisibility(View.GONE);

        firemarshalAnalytics.setLastState(Analytics.LastVideoState.PlayingVideoState);
    }

    private ObjectAnimator videoEndFadeAnimator;
    private void setUpVideoEndFadeAnimatorSet() {
        // Keyframes sit at 0, 33%, 66% and 100% of 4500 ms, at alpha 0, 0.4, 0.6 and 1.0 (about 0
        // ms, 1485 ms, 2970 ms and 4500 ms). Interpolator control points above 1 and below 0 make
        // alpha rise and fall within each segment rather than climb steadily.
        Keyframe alphaKeyframe1 = Keyframe.ofFloat(.33f, .4f);
        alphaKeyframe1.setInterpolator(PathInterpolatorCompat.create(0.28f, 2.11f, 0.50f, -1.3f));

        Keyframe alphaKeyframe2 = Keyframe.ofFloat(0.66f, 0.6f);
        alphaKeyframe2.setInterpolator(PathInterpolatorCompat.create(0.30f, 2.37f, 0.50f, -1.47f));

        Keyframe alphaKeyFrame3 = Keyframe.ofFloat(1f, 1.0f);
        alphaKeyFrame3.setInterpolator(PathInterpolatorCompat.create(0.250f, 1.350f, 0.570f, -0.710f));

        PropertyValuesHolder alphaPvh = PropertyValuesHolder.ofKeyframe("alpha",
                Keyframe.ofFloat(0f, 0f), alphaKeyframe1, alphaKeyframe2, alphaKeyFrame3);

        videoEndFadeAnimator = ObjectAnimator.ofPropertyValuesHolder(fadeOverlayView, alphaPvh);
        videoEndFadeAnimator.setDuration(VIDEO_END_DIM_DURATION_MS);
        // Android calls onAnimationEnd after onAnimationCancel, so the cancel flag is what stops a
        // cancelled fade from opening the end screen.
        videoEndFadeAnimator.addListener(new Animator.AnimatorListener() {
            private boolean wasCancelled = false;

            @Override
            public void onAnimationStart(Animator animator) {
                wasCancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!wasCancelled) {
                    switchToVideoEndActivity();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                wasCancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {}
        });
    }

    private void startVideoEndFadeOut() {
        // A fade already running is left alone rather than restarted.
        if (!ViewUtils.isAnimationRunning(videoEndFadeAnimator)){
            videoEndFadeAnimator.start();
        }
    }

    private void cancelVideoEndFadeAnimator() {
        if (ViewUtils.isAnimationRunning(videoEndFadeAnimator)) {
            videoEndFadeAnimator.cancel();
        }
        // After a cancel, alpha goes back to the level for the current stall state: normal stall,
        // deep stall, or fully clear.
        if(fadeOverlayView != null){
            if(isVideoStalled && lastStallState == 1){
                fadeOverlayView.setAlpha(devPrefManager.getStalledVideoOverlayOpacity());
            } else if(isVideoStalled && lastStallState == 2){
                fadeOverlayView.setAlpha(devPrefManager.getDeepStalledVideoOverlayOpacity());
            } else{
                fadeOverlayView.setAlpha(0f);
            }
        }
    }

    private ObjectAnimator videoStallFadeAnimator;
    private void setupVideoStallFadeAnimator() {
        // The start and end values here are replaced by setFloatValues on every run; only the
        // target and duration are fixed at setup.
        videoStallFadeAnimator = ObjectAnimator.ofFloat(fadeOverlayView, "alpha", 0f, devPrefManager.getStalledVideoOverlayOpacity()).setDuration(VIDEO_STALL_DIM_DURATION_MS);
    }

    private void startVideoStallFadeOut(@FloatRange(from=0, to=1) float start, @FloatRange(from=0,to=1) float end){
        videoStallFadeAnimator.setFloatValues(start, end);
        videoStallFadeAnimator.start();
    }

    private void handleVideoStallFadeOut(){
        // From no stall or a deep stall, with the animator idle, the overlay animates from its
        // current alpha to the stall opacity. If the animator is still running from a deep-stall
        // change, it restarts from the current alpha to avoid a jump. A repeated stall at level 1
        // changes nothing.
        if(!ViewUtils.isAnimationRunning(videoStallFadeAnimator) && (lastStallState == 0 || lastStallState == 2)) {
            startVideoStallFadeOut(fadeOverlayView.getAlpha(), devPrefManager.getStalledVideoOverlayOpacity());
        } else if(ViewUtils.isAnimationRunning(videoStallFadeAnimator) && lastStallState == 2){
            videoStallFadeAnimator.cancel();
            startVideoStallFadeOut(fadeOverlayView.getAlpha(), devPrefManager.getStalledVideoOverlayOpacity());
        }
        lastStallState = 1;
    }

    private void handleVideoDeepStallFadeOut(){
        // Mirrors handleVideoStallFadeOut with the deep-stall opacity: it animates from no stall
        // or a normal stall, restarts while a normal-stall animation runs, and ignores a repeated
        // deep stall.
        if(!ViewUtils.isAnimationRunning(videoStallFadeAnimator) && (lastStallState == 0 || lastStallState == 1)) {
            startVideoStallFadeOut(fadeOverlayView.getAlpha(), devPrefManager.getDeepStalledVideoOverlayOpacity());
        } else if(ViewUtils.isAnimationRunning(videoStallFadeAnimator) && lastStallState == 1){
            videoStallFadeAnimator.cancel();
            startVideoStallFadeOut(fadeOverlayView.getAlpha(), devPrefManager.getDeepStalledVideoOverlayOpacity());
        }
        lastStallState = 2;
    }

    private void cancelVideoStallFadeOut() {
        if (ViewUtils.isAnimationRunning(videoStallFadeAnimator)) {
            videoStallFadeAnimator.cancel();
        }
        if(fadeOverlayView != null){
            // Clears the dim at once, with no animation, and resets the stall level to none.
            fadeOverlayView.setAlpha(0);
        }
        lastStallState = 0;
    }


    public void onVideoLoaded(){
        // The gray overlay slides out by its own height in portrait or its own width in landscape,
        // starting from its current offset; any other orientation string starts no animation.
        shouldShowGrayLoading = false;
        String orientation = ViewUtils.getScreenOrientation(getApplicationContext());
        ObjectAnimator endLoadingAnimation = null;
        switch(orientation){
            case "portrait":
                endLoadingAnimation = ObjectAnimator.ofFloat(grayOverlayView, "translationY", grayOverlayView.getTranslationY(), grayOverlayView.getHeight());
                break;
            case "landscape":
                endLoadingAnimation = ObjectAnimator.ofFloat(grayOverlayView, "translationX", grayOverlayView.getTranslationX(), grayOverlayView.getWidth());
                break;
        }
        if(endLoadingAnimation != null) {
            endLoadingAnimation.start();
        }
    }

    private void showGraySpinnerOverlay(){
        // Both translations are reset because onVideoLoaded may have moved the overlay on either
        // axis.
        grayOverlayView.setTranslationY(0);
        grayOverlayView.setTranslationX(0);
        grayOverlayView.setVisibility(View.VISIBLE);
        rotateAnimator.start();
    }

    private void setUpGrayLoadingScreen() {
        int statusBarOffsetPx = ViewUtils.getStatusBarHeight(getApplicationContext());
        if(ViewUtils.getScreenOrientation(this).equals("landscape")){
            // Landscape uses half the status bar height, e.g. 48 px becomes 24 px, before shifting
            // the license plate and loading UI down.
            statusBarOffsetPx /= 2;
        }
        View licensePlate = findViewById(R.id.license_plate_image);
        View ui = findViewById(R.id.loading_ui);
        licensePlate.setTranslationY(licensePlate.getTranslationY() + statusBarOffsetPx);
        ui.setTranslationY(ui.getTranslationY() + statusBarOffsetPx);

        // Integer values 0 to 12 over 1000 ms times 30 degrees give 12 discrete ticks per turn; 12
        // gives 360 degrees, the same as 0, so the repeat has no visible jump.
        rotateAnimator = ValueAnimator.ofInt(0, TOTAL_INTERVALS);
        rotateAnimator.addUpdateListener(animation -> {
            int value = (int)animation.getAnimatedValue();
            ui.setRotation(value * SPINNER_INTERVAL_DEGREES);
        });
        rotateAnimator.setDuration(ROTATION_DURATION_MS);
        rotateAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    /**
     * Display the end stream screen with the appropriate error message corresponding to error. Also log the necessary
     * analytics information to categorize this video session as a failed one.
     *
     * @param intent the intent
     * @param startForResult boolean representing whether or not to start for result
     * @param error VideoErrorResult for the failed stream session
     */
    private void showVideoEndWithError(Intent intent, boolean startForResult, VideoErrorResult error) {
        // Analytics are recorded only when this call actually launched a screen, so a duplicate
        // failure is not counted twice.
        boolean shouldAnalyticLog = switchToVideoEndActivity(intent, startForResult);
        if (shouldAnalyticLog) {
            // The thrift error code is preferred; without one, NoResultError is recorded only for
            // qualifying exceptions, and the stop reason is set in every case.
            if (error.getThriftError() != null) {
                recordStreamError(error.getThriftError().getValue());
            } else if (shouldRecordException(error)) {
                recordStreamError(com.ralrotor.firemarshal.thrift.generated.common.Error.NoResultError.getValue());
            }
            firemarshalAnalytics.setStoppedVideoReason(Analytics.EventType.Error, error.describeErrorResult(), error.getErrorCode());
        }
    }

    private boolean switchToVideoEndActivity(Intent intent, boolean startForResult){
        // Returns whether this call started the screen; later calls are ignored until onResume
        // clears the flag.
        if(!didStartVideoEndActivity){
            didStartVideoEndActivity = true;
            if(startForResult){
                startActivityForResult(intent, VIDEO_END_REQUEST_CODE);
            }else{
                startActivity(intent);
            }
            return true;
        }
        return false;
    }

    private void switchToVideoEndActivity(){
        // Opens the end screen without error extras, always for result.
        Intent videoEndIntent = new Intent(getApplicationContext(), VideoEndActivity.class);
        switchToVideoEndActivity(videoEndIntent, true);
    }

    public void showOtaScreen(@OtaManager.OtaType int otaType, boolean otaInProgress) {
        Intent intent = OtaActivity.createIntent(this, otaType, otaInProgress);
        startActivity(intent);
        // The OTA screen replaces this one, because this activity finishes.
        finish();
    }

    private boolean shouldShowOnboarding() {
        PreferencesManager prefsManager = PreferencesManager.getInstance(getApplicationContext());
        // Onboarding is required whenever the stored onboarding-completed flag is false.
        return isMockedLaunchFromHome() || !prefsManager.didCompleteOnboarding();
    }

    private boolean isMockedLaunchFromHome() {
        getIntent().getCategories();
        return false;
    }

    private boolean shouldRecordException(VideoErrorResult videoErrorResult) {
        // An exception is recorded only when one exists and the type is not WifiDisabled,
        // TargetWifiNotFound or HubShutdown.
        return (videoErrorResult.getThrowable() != null && videoErrorResult.getErrorType() != VideoErrorResult.ErrorType.WifiDisabled
                && videoErrorResult.getErrorType() != VideoErrorResult.ErrorType.TargetWifiNotFound && videoErrorResult.getErrorType() != VideoErrorResult.ErrorType.HubShutdown);
    }

    private void recordStreamError(int errorCode) {
        Timber.d("ANALYTICS - add start stream record, error code: " + errorCode);
        // The stream record is added asynchronously once the hub arrives, while the
        // "stream_failed" flag below is set straight away without waiting for it.
        HubManager.getSharedInstance(getApplicationContext())
                .getPrimaryHub()
                .subscribe(
                        hub -> {
                            CustomerServiceInfoBuilder.addStream(getApplicationContext(), System.currentTimeMillis(), errorCode, hub.bleBeaconUuid);
                        },
                        throwable ->  Timber.w("Failed to retreive hub to add stream record %s", throwable.getMessage())
                );
        Timber.d("ANALYTICS - logged stream failed, error code: " + errorCode);
        preferencesManager.setLastStreamInfo("stream_failed");
    }

    @Override
    public void gatherAndSubmitFeedback() {
        // Passes the fragment's video surface and feedback data to the overload that does the
        // gathering and submitting.
        gatherAndSubmitFeedback(videoFragment.getSurfaceView(), videoFragment.getFeedbackData());
    }

    /**
     * Determines whether to check for RVU error
     *
     * @param result VideoErrorResult for the streaming session that completed
     *
     * @return boolean representing whether or not to check for RVU error
     */
    private boolean shouldCheckRvuError(VideoErrorResult result) {
        VideoErrorResult.ErrorType errType = result.getErrorType();
        // Only the out-of-range and generic app errors trigger the BLE scan for an RVU cause.
        return errType == VideoErrorResult.ErrorType.TargetWifiNotFound || errType == VideoErrorResult.ErrorType.AppGeneric;
    }

    /**
     * Triggered when settings menu button clicked. Gets the device state, if device is locked a msg is shown
     * to the user.
     */
    public void onSettingsClicked() {
       // On a securely locked device, settings is not opened directly; the dialog offers to fade
       // to the lock screen first.
       if (isDeviceLockedSecurely()) {
           Timber.d("Phone was locked securely when launched");
           phoneUnlockDialog = getLockScreenInfoDialog();
           phoneUnlockDialog.show();
       } else {
           Timber.d("Phone was not locked securely when launched");
           showSettingsView();
       }
    }

    /**
     * Checks whether or not the device is locked securely.
     *
     * @return boolean whether the phone is locked or not
     */
    private boolean isDeviceLockedSecurely() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // API 22 and later use isDeviceLocked; older versions need the keyguard both showing and
        // secure.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return keyguardManager.isDeviceLocked();
        } else {
            return keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure();
        }
    }

    /**
     *  Used for showing info popup requesting the user to unlock their device.
     *
     * @return AlertDialog AlertDialog to show to the user
     */
    private AlertDialog getLockScreenInfoDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.unlock_phone_msg)
                .setPositiveButton(R.string.unlock, null)
                .setNegativeButton(R.string.dismiss, (di, i) -> { })
                .create();

        // The positive button exists only after the dialog is shown, so its click is replaced
        // here; this stops the default dismiss and runs the fade instead.
        alertDialog.setOnShowListener(dialogInterface -> {
            AlertDialog dialog = (AlertDialog) dialogInterface;
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(view -> { startFadeForKeyguardAnimation(dialog); });
        });

        return alertDialog;
    }

    /**
     * Triggered when settings button clicked. Shows the user the settings activity.
     */
    private void showSettingsView() {
        Intent intent = new Intent(this, SettingsPreferenceActivity.class);
        firemarshalAnalytics.setStoppedVideoReason(Analytics.EventType.Settings);
        startActivity(intent);
    }

    /**
     * Animates the app to LockScreen from VideoActivity when the user chooses to go to the lockscreen to unlock their
     * device.
     *
     * @param dialog Dialog to fade alongside FAB and Video surface
     */
    private void startFadeForKeyguardAnimation(Dialog dialog) {
        AnimatorSet animatorSet = new AnimatorSet();
        // The set's duration applies to every animator in it, so the overlay, dialog and button
        // fades all run together for 200 ms.
        animatorSet.setDuration(FADE_TO_LOCK_SCREEN_TIME_MS);

        // Build animator for overlay opacity
        Animator overlay = ObjectAnimator.ofFloat(fadeOverlayView, "alpha", fadeOverlayView.getAlpha(), 1.0f);
        // The overlay goes from its current alpha to fully opaque, covering the video during the
        // transition.
        AnimatorSet.Builder builder = animatorSet.play(overlay);

        // Build animator for dialog opacity
        Window window = dialog.getWindow();
        // The dialog fades only when it has a window; without one, the overlay and button still
        // animate.
        if(window != null) {
            View view = window.getDecorView().getRootView();
            Animator dialogAnimator =  ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
            builder.with(dialogAnimator);
        }

        // Build animator for fab button
        if(fab != null) {
            Animator fabAnimator = ObjectAnimator.ofFloat(fab, "alpha", fab.getAlpha(), 0.0f);
            builder.with(fabAnimator);
        }

        // Settings opens only after the whole fade has finished.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                showSettingsView();
            }
        });

        animatorSet.start();
    }
}
