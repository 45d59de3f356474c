/*
 * Drives the overlay controls, loading indicators and touch gestures around a GL video surface
 * from a single State value. setState stores the state, and updateViews recomputes from it the
 * progress indicators, the visibility of every control and the wifi warning; it also reads the
 * HubFrame given at construction and the overheat and alert data held by shared managers. Surface
 * touches pass through a gesture listener and a two-finger tap counter, and button clicks go to
 * the Callback, which also answers synchronous questions such as whether tilting can continue. The
 * owner reports results back through notifyVideoPlaying, notifyNightModeSet,
 * notifyWifiInterferenceState and setState. Night mode is a two-step exchange: the click adds a
 * reveal overlay and pauses video updates, and notifyNightModeSet later either rolls that back or
 * animates the reveal.
 */
package com.ralrotor.app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralrotor.app.LastFrameManager;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.view.BarberPoleProgressView;
import com.ralrotor.app.ui.view.Blurry;
import com.ralrotor.app.ui.view.IconButtonView;
import com.ralrotor.app.ui.view.RevealOverlayView;
import com.ralrotor.app.ui.view.WideToggleView;
import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.hub.AlertsManager;
import com.ralrotor.firemarshal.hub.HubEventCenter;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * VideoChrome is a controller that coordinates showing and hiding the chrome of the video view
 * as well as updating the state of controls.
 */
public class VideoChrome {

    /**
     * Values for ImageView.setImageAlpha on its 0 to 255 scale, so a disabled tilt arrow draws at
     * 77 of 255, roughly 30 percent opacity, and an enabled one is fully opaque.
     */
    private static final int TILT_ICON_DISABLED_ALPHA = 77;
    private static final int TILT_ICON_ENABLED_ALPHA = 255;
    /**
     * Shared by both renderer animations in animateUiForAdjustingState, moving the top video to
     * the center and moving it back.
     */
    private static final int ADJUST_STATE_TRANSITION_ANIMATION_DURATION_MS = 300;

    //**********  Animation Vars **********//
    // Cold start progress bar properties
    private static final int COLD_START_PROGRESS_DURATION_MS = 15000;
    /**
     * With a linear interpolator the cold bar advances at a constant rate: going from 0 to 1 over
     * 15000 ms, it reads 0.2 after 3 seconds and 0.5 after 7.5 seconds.
     */
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Created once in initViews. updateProgress starts it for LoadingCold and pauses it in other
     * states, and onPause also pauses it.
     */
    private ObjectAnimator videoLoadingProgressAnimator;

    //**********  Views **********//
    private ViewGroup rootView;
    /**
     * Besides drawing video, its renderer supplies the bottom texture edge used by single taps,
     * and it handles guidelines, the adjust animations and pausing video updates.
     */
    private RalroTorGLSurfaceView surfaceView;
    /**
     * Several methods write this view, and the last write wins: toggleStandardIconsExceptAlert
     * sets it, then the end of updateViews and notifyWifiInterferenceState overwrite it.
     */
    private View topGradient;
    private View wifiInterferenceWarning;
    private TextView feedbackBtn;
    /**
     * Shown in place of alertToggle when alerts are off under the "preference" scope or when the
     * hub reports overheating. It is locked in initViews.
     */
    private IconButtonView alertDisabledToggle;
    private IconButtonView alertToggle;
    private IconButtonView nightModeToggle;
    private WideToggleView wideToggle;
    private IconButtonView settingsBtn;
    private IconButtonView settingsDebugBtn;
    private ImageView adjustTiltToggle;
    private ImageView tiltUpBtn;
    private ImageView tiltDownBtn;
    private ImageView tiltResetBtn;
    /**
     * Exactly one of the warm spinner or the cold bar and label is visible during loading, as
     * chosen by updateProgress and the cold animator's end listener.
     */
    private ProgressBar warmProgressSpinner;
    private BarberPoleProgressView coldProgressBar;
    private TextView coldLoadingLabel;
    /**
     * Visible only in the loading states. It receives the blurred last frame from
     * loadAndBlurLastFrame.
     */
    private ImageView screenshotImage;

    //**********  State vars **********//
    private State state;
    /**
     * Read once in the constructor from the current configuration and never reassigned in this
     * class. It decides panning, fling handling, which wide-angle preference is written, which
     * panel type counts as wide, and which last frame is loaded.
     */
    private boolean isLandscape = false;
    /**
     * Receives every user action. It is also called synchronously to decide tap handling, tilt
     * limits and pan availability.
     */
    private Callback callback;

    // Night mode related views
    private RevealOverlayView revealOverlay;

    // Alert status
    private boolean alertsDisabled = false;
    /**
     * Last value given to notifyWifiInterferenceState. It is combined with state each time, so the
     * warning reappears on returning to PlayingWithoutChrome without a new report.
     */
    private boolean wifiInterferencePresent = false;

    // Managers
    private HubManager hubManager;
    /**
     * Source of the guidelines flag and the store for per-orientation wide-angle choices.
     */
    private PreferencesManager prefsManager;
    /**
     * Assigned at the end of the constructor. It is read only from the night toggle listener and
     * notifyNightModeSet, which can run only after construction.
     */
    private Analytics firemarshalAnalytics;

    /**
     * Set only in the constructor. updateViews reads it on every state change to set the night
     * toggle and the wide toggle.
     */
    private HubFrame hubFrame;
    private Context appContext;

    /**
     * The loading states show the screenshot and a progress indicator, and the two playing states
     * differ only in whether controls are shown. Adjusting is handled by
     * animateUiForAdjustingState rather than by the switch in updateViews.
     */
    public enum State {
        PlayingWithoutChrome,
        PlayingWithChrome,
        Adjusting,
        LoadingWarm,
        LoadingCold
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initViews hands it to the GestureDetector. Its methods read state and callback at event
     * time.
     */
    private GestureDetector.SimpleOnGestureListener surfaceViewGestureDetectorListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override public boolean onDoubleTap(MotionEvent e) {
                    // A double tap is consumed only while Adjusting, and then the callback is
                    // skipped. In any other state the callback is notified and false is returned.
                    boolean adjustsViewAngle = state == State.Adjusting;
                    if (!adjustsViewAngle) {
                        callback.onVideoViewDoubleClicked();
                    }
                    return adjustsViewAngle;
                }

                @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Only taps above the top edge of the bottom texture can change state. Taps
                    // below it are still consumed, because both paths return true.
                    if (e.getY() < surfaceView.getRenderer().getBottomTextureTop()) {
                        // Adjusting short-circuits the check, so the callback never sees taps in
                        // that state. For example, in PlayingWithoutChrome, if onVideoViewClicked
                        // returns false, the next lines move to PlayingWithChrome.
                        boolean handled = (state == State.Adjusting) || callback.onVideoViewClicked();
                        Timber.d("Video single tap in state %s handled %b", state, handled);
                        // Chrome flips only for unhandled taps in the two playing states, so a tap
                        // during loading leaves the state alone.
                        if (!handled && state == State.PlayingWithoutChrome) {
                            setState(State.PlayingWithChrome);
                        } else if (!handled && state == State.PlayingWithChrome) {
                            setState(State.PlayingWithoutChrome);
                        }
                        return true;
                    }

                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // In landscape, flings are neither consumed nor forwarded to the surface.
                    if (isLandscape) return false;
                    return surfaceView.onSwipeVideoView(e1, e2, velocityX, velocityY);
                }
            };

    public VideoChrome(@NonNull ViewGroup rootView,
                       @NonNull HubFrame hubFrame,
                       @NonNull Callback callback)
    {
        this.rootView = rootView;
        this.hubFrame = hubFrame;
        this.callback = callback;
        // Starting in LoadingWarm makes the first updateViews show the screenshot and the warm
        // spinner.
        this.state = State.LoadingWarm;
        this.isLandscape = rootView.getContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // The managers are assigned before initViews and updateViews because updateViews reads
        // prefsManager for the guidelines flag.
        this.appContext = rootView.getContext().getApplicationContext();
        this.prefsManager = PreferencesManager.getInstance(appContext);
        this.hubManager = HubManager.getSharedInstance(appContext);

        // initViews must run first, because updateViews dereferences the view fields it fills.
        initViews(rootView);
        updateViews();

        // A second lookup with the view's context replaces the reference. Later reads, such as in
        // the click listeners, use this one.
        this.prefsManager = PreferencesManager.getInstance(rootView.getContext());
        this.firemarshalAnalytics = Analytics.getSharedInstance();
    }

    /**
     * Moves any non-playing state, including Adjusting, to PlayingWithoutChrome. Repeated calls
     * while playing only log.
     */
    public void notifyVideoPlaying() {
        if (this.state == State.PlayingWithChrome || this.state == State.PlayingWithoutChrome) {
            Timber.w("notifyVideoPlaying called, but already playing. Ignoring");
        } else {
            setState(State.PlayingWithoutChrome);
            // Guidelines are revealed only on this transition into playing, not on later chrome
            // toggles.
            this.surfaceView.getRenderer().revealGuidelines();
        }
    }

    /**
     * There is no same-state guard, so each call runs the whole updateViews. Setting LoadingCold
     * again calls start on the cold animator again.
     */
    public void setState(State state) {
        Timber.d("Set state %s", state);
        this.state = state;
        updateViews();
    }

    /**
     * Outside PlayingWithChrome the alert buttons stay hidden, unless the hub is overheated; then
     * updateAlertButton shows the locked disabled icon.
     */
    public void forceAlertButtonUpdate() {
        if (this.state == State.PlayingWithChrome || isHubOverheated()) {
            updateAlertButton();
        } else {
            alertToggle.setVisibility(View.GONE);
            alertDisabledToggle.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes only the warning and the gradient, using the same rule as the end of updateViews.
     * For example, with interference present in PlayingWithChrome, the warning is GONE and the
     * gradient is VISIBLE.
     */
    public void notifyWifiInterferenceState(boolean isInterferencePresent) {
        wifiInterferencePresent = isInterferencePresent;
        boolean shouldShow = shouldShowWifiInterference();

        topGradient.setVisibility(shouldShow || state == State.PlayingWithChrome ? View.VISIBLE : View.GONE);
        wifiInterferenceWarning.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    // ---------- Private Methods ----------
    private void initViews(@NonNull View rootView) {
        Timber.d("initViews for %s", state);
        // Looked up first because topGradient is found inside this container rather than from the
        // root.
        videoControls = (ViewGroup) rootView.findViewById(R.id.video_controls);
        surfaceView = (RalroTorGLSurfaceView)rootView.findViewById(R.id.videoSurface);
        topGradient = videoControls.findViewById(R.id.gradient);
        alertDisabledToggle = (IconButtonView) rootView.findViewById(R.id.alerts_off);
        // Locks the disabled-alert button; unlike alertToggle, it gets no click listener below.
        alertDisabledToggle.lockButton();
        alertToggle = (IconButtonView) rootView.findViewById(R.id.alerts_toggle);
        nightModeToggle = (IconButtonView) rootView.findViewById(R.id.day_night_toggle);
        settingsBtn = (IconButtonView) rootView.findViewById(R.id.settings_btn);
        settingsDebugBtn = (IconButtonView) rootView.findViewById(R.id.settings_debug_btn);
        wifiInterferenceWarning = rootView.findViewById(R.id.wifi_interference_warning);
        wideToggle = (WideToggleView) rootView.findViewById(R.id.wide_toggle);
        feedbackBtn = (TextView) rootView.findViewById(R.id.feedback_btn);
        adjustTiltToggle = (ImageView) rootView.findViewById(R.id.pan_toggle);
        tiltUpBtn = (ImageView) rootView.findViewById(R.id.ptz_adjust_up);
        tiltDownBtn = (ImageView) rootView.findViewById(R.id.ptz_adjust_down);
        tiltResetBtn = (ImageView) rootView.findViewById(R.id.reset_ptz_btn);
        warmProgressSpinner = (ProgressBar) rootView.findViewById(R.id.progress);
        coldProgressBar = (BarberPoleProgressView) rootView.findViewById(R.id.video_loading);
        coldLoadingLabel = (TextView) rootView.findViewById(R.id.video_loading_text);
        screenshotImage = (ImageView) rootView.findViewById(R.id.screenshot_image);

        // The listener fields are declared further down but are initialized before the constructor
        // body runs, so none of them is null here.
        alertToggle.setOnClickListener(this.alertToggleClickListener);
        nightModeToggle.setOnClickListener(this.nightToggleClickListener);
        settingsBtn.setOnClickListener(this.settingsButtonClickListener);
        settingsDebugBtn.setOnClickListener(settingsButtonClickListener);
        wideToggle.setOnClickListener(this.wideToggleClickListener);
        feedbackBtn.setOnClickListener(this.feedbackButtonClickListener);
        adjustTiltToggle.setOnClickListener(this.adjustToggleClickListener);
        tiltUpBtn.setOnClickListener(this.adjustTiltUpClickListener);
        tiltDownBtn.setOnClickListener(this.adjustTiltDownClickListener);
        tiltResetBtn.setOnClickListener(this.tiltResetClickListener);
        wifiInterferenceWarning.setOnClickListener(this.wifiInterferenceWarningClickListener);

        // ObjectAnimator reaches the bar's setProgress(float) setter through the "progress"
        // property name.
        videoLoadingProgressAnimator = ObjectAnimator.ofFloat(coldProgressBar, "progress", 0f, 1f);
        videoLoadingProgressAnimator.setDuration(COLD_START_PROGRESS_DURATION_MS);
        videoLoadingProgressAnimator.setInterpolator(LINEAR_INTERPOLATOR);
        // Runs when the 15 second animation finishes or is ended. It hides the cold views, and a
        // load still in progress falls back to the warm spinner. Pausing does not trigger it.
        videoLoadingProgressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                coldLoadingLabel.setVisibility(View.GONE);
                coldProgressBar.setVisibility(View.GONE);
                if (!isPlayingVideo()) {
                    Timber.d("Cold progress animation finished. Showing warm progress.");
                    warmProgressSpinner.setVisibility(View.VISIBLE);
                }
            }
        });

        // The detector is handed to the surface view. The touch listener below only counts taps
        // and then passes each event to the view's onTouchEvent.
        GestureDetector surfaceViewGestureDetector = new GestureDetector(
                surfaceView.getContext(),
                surfaceViewGestureDetectorListener);
        surfaceViewGestureDetector.setOnDoubleTapListener(surfaceViewGestureDetectorListener);
        surfaceView.setGestureDetector(surfaceViewGestureDetector);
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the anonymous listener, so the count survives across separate
            // gestures.
            private boolean twoFingersDown = false;
            private int twoFingerTapCount = 0;

            @Override public boolean onTouch(View view, MotionEvent event) {
                // At ACTION_POINTER_DOWN the pointer count already includes the finger that just
                // landed, so a second finger gives 2 and sets the flag. A third finger gives 3 and
                // clears it.
                boolean isTwoFingers = (event.getPointerCount() == 2);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        twoFingersDown = isTwoFingers;
                        break;
                    }
                    // Trace: three gestures in a row, each with two fingers down, fire the
                    // callback on the third ACTION_UP and reset the count to 0. A one-finger tap
                    // between them resets the count to 0.
                    case MotionEvent.ACTION_UP: {
                        if (twoFingersDown) {
                            twoFingerTapCount++;
                            if (twoFingerTapCount == 3) {
                                callback.onVideoViewTripleTwoFingerClicked();
                                twoFingerTapCount = 0;
                            }
                        } else {
                            twoFingerTapCount = 0;
                        }
                        break;
                    }
                    // Every gesture begins with ACTION_DOWN, so clearing the flag here keeps a
                    // previous two-finger gesture from counting again.
                    case MotionEvent.ACTION_DOWN: {
                        twoFingersDown = false;
                        break;
                    }
                }

                // Counting never consumes events; the surface view's own result is returned.
                return surfaceView.onTouchEvent(event);
            }
        });

        // Resets the pan to PAN_CENTER with the same arguments used by the tilt reset and wide
        // toggle listeners.
        surfaceView.setPan(RalroTorGLSurfaceView.PAN_CENTER, false);
        // During construction revealOverlay is still null, so this only resets the toggle's view.
        clearNightModeToggleView();
        loadAndBlurLastFrame();
    }

    /**
     * Assigned in initViews. The night toggle brings it to the front so the controls stay above
     * the reveal overlay.
     */
    private ViewGroup videoControls;

    private void clearNightModeToggleView() {
        nightModeToggle.resetView();

        if (revealOverlay != null) {
            rootView.removeView(revealOverlay);
        }
    }

    private boolean isPlayingVideo() {
        return state == State.PlayingWithChrome || state == State.PlayingWithoutChrome;
    }

    /**
     * Order matters: progress and hub-frame views come first, then the per-state visibility, and
     * finally the wifi warning and gradient, whose rule overrides the gradient value set by
     * showControls.
     */
    private void updateViews() {
        Timber.d("updateViews for state %s", state);
        updateProgress();
        updateHubFrameDependentViews(hubFrame);

        // Adjusting has no case, so in that state this switch leaves the screenshot, pan flag and
        // controls as they were.
        switch (state) {
            case LoadingCold:
            case LoadingWarm:
                screenshotImage.setVisibility(View.VISIBLE);
                surfaceView.setPanEnabled(false);
                showControls(false);
                showDebugControls(true);
                break;
            case PlayingWithChrome:
                screenshotImage.setVisibility(View.GONE);
                surfaceView.setPanEnabled(!isLandscape);
                showControls(true);
                settingsDebugBtn.setVisibility(View.GONE);
                break;
            case PlayingWithoutChrome:
                screenshotImage.setVisibility(View.GONE);
                surfaceView.setPanEnabled(!isLandscape);
                showControls(false);
                showDebugControls(false);
                break;
        }

        // Outside Adjusting, tilt controls are hidden, the adjust toggle is deselected, and the
        // guidelines follow the saved preference.
        if (state != State.Adjusting) {
            showTiltControls(false);
            adjustTiltToggle.setSelected(false);
            adjustTiltToggle.setBackground(null);
            surfaceView.getRenderer().setGuidelinesEnabled(prefsManager.areGuidelinesEnabled());
        }

        boolean showWifiInterference = shouldShowWifiInterference();
        wifiInterferenceWarning.setVisibility(showWifiInterference ? View.VISIBLE : View.GONE);
        topGradient.setVisibility(showWifiInterference || state == State.PlayingWithChrome ? View.VISIBLE : View.GONE);
    }

    private void updateHubFrameDependentViews(@NonNull HubFrame hubFrame) {
        setNightModeToggleStateWithHubFrame(hubFrame);
        setViewAngleToggleStateWithHubPanel(hubFrame);
    }

    /**
     * Changes only the UI and renderer; state is not modified here. Callers pass the new adjusting
     * flag, which toggleAdjustMode computes as the inverse of the current state.
     */
    private void animateUiForAdjustingState(boolean isAdjusting) {
        // Panning is allowed only in portrait and outside adjust mode. In landscape, or while
        // adjusting, it is off.
        surfaceView.setPanEnabled(!isLandscape && !isAdjusting);
        Timber.d("animateUiForAdjustingState isAdjusting %b", isAdjusting);
        if (!isAdjusting) {
            surfaceView.getRenderer().setGuidelinesEnabled(prefsManager.areGuidelinesEnabled());
            adjustTiltToggle.setSelected(false);
            adjustTiltToggle.setBackground(null);

            showTiltControls(false);
            surfaceView.getRenderer().performAnimation(
                    RalroTorGLRenderer.ANIMATE_TOP_VIDEO_FROM_CENTER,
                    ADJUST_STATE_TRANSITION_ANIMATION_DURATION_MS,
                    () -> {
                        Timber.d("animate video to top complete");
                    });
            // Controls are restored from the current state. If state is still Adjusting at this
            // point, neither branch runs and the controls keep their adjust-mode visibility.
            if (state == State.PlayingWithoutChrome) {
                showControls(false);
            } else if (state == State.PlayingWithChrome) {
                showControls(true);
            }
        } else { //went from not adjusting to adjusting
            Timber.d("Adjusting UI for ptz set");
            // Guidelines are hidden while adjusting and restored from preferences when leaving
            // adjust mode.
            surfaceView.getRenderer().setGuidelinesEnabled(false);

            adjustTiltToggle.setSelected(true);
            adjustTiltToggle.setBackground(adjustTiltToggle.getResources().getDrawable(R.drawable.pan_background));
            showControlsForPtzAdjustment();
            surfaceView.getRenderer().performAnimation(
                    RalroTorGLRenderer.ANIMATE_TOP_VIDEO_TO_CENTER,
                    ADJUST_STATE_TRANSITION_ANIMATION_DURATION_MS,
                    () -> {
                        // Tilt buttons appear only after the 300 ms move to the center finishes.
                        // The two toggles are then raised so they stay above other sibling views.
                        Timber.d("animate video to center complete");
                        showTiltControls(true);
                        wideToggle.bringToFront();
                        adjustTiltToggle.bringToFront();
                    });
        }
    }

    /**
     * Each call also refreshes the arrows' enabled state from the callback.
     */
    private void showTiltControls(boolean doShow) {
        tiltResetBtn.setVisibility(doShow ? View.VISIBLE : View.GONE);
        tiltUpBtn.setVisibility(doShow ? View.VISIBLE : View.GONE);
        tiltDownBtn.setVisibility(doShow ? View.VISIBLE : View.GONE);
        updateTiltIcons();
    }

    /**
     * If up is blocked, up is dimmed and down is enabled; if down is blocked, the reverse happens.
     * The down check runs second, so its settings are the ones that stay. When both directions are
     * allowed, neither block runs and the buttons keep whatever the click listeners last set.
     */
    public void updateTiltIcons() {
        if (!callback.canPanInDirection(HubPanel.PanDirection.Up)) {
            tiltUpBtn.setEnabled(false);
            tiltUpBtn.setImageAlpha(TILT_ICON_DISABLED_ALPHA);
            tiltDownBtn.setEnabled(true);
            tiltDownBtn.setImageAlpha(TILT_ICON_ENABLED_ALPHA);
        }

        if (!callback.canPanInDirection(HubPanel.PanDirection.Down)) {
            tiltDownBtn.setEnabled(false);
            tiltDownBtn.setImageAlpha(TILT_ICON_DISABLED_ALPHA);
            tiltUpBtn.setEnabled(true);
            tiltUpBtn.setImageAlpha(TILT_ICON_ENABLED_ALPHA);
        }
    }

    /**
     * Leaves only the wide toggle and the adjust toggle visible, hiding the alert, night, settings
     * and feedback controls.
     */
    private void showControlsForPtzAdjustment() {
        alertDisabledToggle.setVisibility(View.GONE);
        alertToggle.setVisibility(View.GONE);
        nightModeToggle.setVisibility(View.GONE);
        settingsBtn.setVisibility(View.GONE);
        feedbackBtn.setVisibility(View.GONE);
        wideToggle.setVisibility(View.VISIBLE);
        adjustTiltToggle.setVisibility(View.VISIBLE);
    }

    /**
     * Looked up fresh on every call. It is true only when the most recent saved alert's event is
     * "visiond.overheated", and false when there is no saved alert.
     */
    private boolean isHubOverheated() {
        boolean isHubOverheated = false;

        HubEventCenter hec = HubEventCenter.getSharedInstance(surfaceView.getContext().getApplicationContext());
        HubEventCenter.AlertEvent lastAlert = hec.getLastAlertEvent();

        if (lastAlert != null && lastAlert.event.equals("visiond.overheated")) {
            Timber.d("ALERTS - found saved overheat alert");
            isHubOverheated = true;
        }

        return isHubOverheated;
    }

    /**
     * The overheat check comes before doShow, so the locked disabled icon is visible even with
     * chrome hidden. Otherwise the alert buttons follow doShow and the current alert scope.
     */
    private void showControls(boolean doShow) {
        if (isHubOverheated()) {
            showHubOverheatedIcons();
        } else if (doShow) {
            Pair<String, Boolean> scopeStatePair = getAlertsInfo();
            String scope = scopeStatePair.first;
            boolean alertsEnabled = scopeStatePair.second;

            updateAlertButton(scope, alertsEnabled);
        } else {
            alertToggle.setVisibility(View.GONE);
            alertDisabledToggle.setVisibility(View.GONE);
        }

        // The standard icons follow doShow regardless of the overheat state.
        toggleStandardIconsExceptAlert(doShow);
    }

    private void showDebugControls(boolean doShow) {
        settingsDebugBtn.setVisibility(View.GONE);
    }

    private void showHubOverheatedIcons() {
        alertToggle.setVisibility(View.GONE);
        alertDisabledToggle.setVisibility(View.VISIBLE);
    }

    private void toggleStandardIconsExceptAlert(boolean doShow) {
        topGradient.setVisibility(doShow ? View.VISIBLE : View.GONE);
        nightModeToggle.setVisibility(doShow ? View.VISIBLE : View.GONE);
        settingsBtn.setVisibility(doShow ? View.VISIBLE : View.GONE);
        // The wide toggle needs both visible chrome and a user-adjustable panel, the same
        // condition under which setViewAngleToggleStateWithHubPanel sets its state.
        wideToggle.setVisibility(doShow && hubFrame.hasUserAdjustablePanel() ? View.VISIBLE : View.GONE);
        feedbackBtn.setVisibility(View.GONE);
        adjustTiltToggle.setVisibility(doShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the overheat display priority over the alert scope, like showControls, but without any
     * state check.
     */
    public void updateAlertButton() {
        if (isHubOverheated()) {
            showHubOverheatedIcons();
        } else {
            Pair<String, Boolean> scopeStatePair = getAlertsInfo();
            String scope = scopeStatePair.first;
            boolean alertsEnabled = scopeStatePair.second;
            updateAlertButton(scope, alertsEnabled);
        }
    }

    /**
     * Makes one alert button visible whatever the state. Deciding when to call it is left to
     * showControls and forceAlertButtonUpdate.
     */
    public void updateAlertButton(String scope, Boolean alertsEnabled) {
        Timber.d("ALERTS - update button: " + scope + "/" + state);

        // Under the "preference" scope, disabled alerts show the locked button rather than a
        // toggled one.
        if (scope.equals("preference")) {
            if (alertsEnabled) {
                alertDisabledToggle.setVisibility(View.GONE);
                alertToggle.setToggled(false);
                alertToggle.setVisibility(View.VISIBLE);
            } else {
                alertToggle.setVisibility(View.GONE);
                alertDisabledToggle.setVisibility(View.VISIBLE);
            }
        } else {
            alertDisabledToggle.setVisibility(View.GONE);
            // For any other scope the single toggle carries the state. For example, alertsEnabled
            // false gives setToggled(true), and true gives setToggled(false).
            alertToggle.setToggled(!alertsEnabled);
            alertToggle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every state hides both cold views except LoadingCold, and LoadingWarm is the only state that
     * shows the spinner.
     */
    private void updateProgress() {
        switch (this.state) {
            case LoadingCold:
                coldLoadingLabel.setVisibility(View.VISIBLE);
                coldProgressBar.setVisibility(View.VISIBLE);
                warmProgressSpinner.setVisibility(View.GONE);
                // The animator is created in initViews, so it exists by the time the constructor's
                // first updateViews runs.
                videoLoadingProgressAnimator.start();
                break;
            case LoadingWarm:
                coldLoadingLabel.setVisibility(View.GONE);
                coldProgressBar.setVisibility(View.GONE);
                warmProgressSpinner.setVisibility(View.VISIBLE);
                break;
            default:
                coldLoadingLabel.setVisibility(View.GONE);
                coldProgressBar.setVisibility(View.GONE);
                warmProgressSpinner.setVisibility(View.GONE);
                // Pausing leaves the progress where it is and does not run the end listener, so
                // the warm spinner is not brought back here.
                videoLoadingProgressAnimator.pause();
                break;
        }
    }

    /**
     * The warning shows only while video plays without chrome. With chrome visible or during
     * loading it stays hidden even if interference is present.
     */
    private boolean shouldShowWifiInterference() {
        return wifiInterferencePresent && state == State.PlayingWithoutChrome;
    }

    // ---------- View Setters ----------
    private void setNightModeToggleStateWithHubFrame(@NonNull HubFrame frame) {
        nightModeToggle.setToggled(frame.getNightMode());
    }

    private void setViewAngleToggleStateWithHubPanel(@NonNull HubFrame frame) {
        if (frame.hasUserAdjustablePanel()) {
            HubPanel panel = frame.getUserAdjustablePanel();
            // Which panel type counts as wide depends on orientation: LandscapeCylinderAlt in
            // landscape and Portrait110 in portrait. For example, a Portrait110 panel viewed in
            // landscape counts as not wide, so the toggle gets STATE_EXPAND.
            boolean panelHasWideFov =
                    isLandscape
                            ? panel.type.equals(HubPanel.PanelType.LandscapeCylinderAlt)
                            : panel.type.equals(HubPanel.PanelType.Portrait110);
            wideToggle.setState(panelHasWideFov ? WideToggleView.STATE_CONTRACT : WideToggleView.STATE_EXPAND);
        } else {
            // With no adjustable panel the toggle is hidden, even while chrome is showing.
            wideToggle.setVisibility(View.GONE);
        }
    }

    private void loadAndBlurLastFrame() {
        // Observable.just calls getLastFrame right away on the constructor's thread. Only the blur
        // result is delivered later.
        Observable.just(LastFrameManager.Companion.getSharedInstance().getLastFrame(isLandscape))
                .flatMap((Bitmap bitmap) -> {
                    PublishSubject<Bitmap> subject = PublishSubject.create();

                    // The subject given to the blur is what flatMap returns, so whatever bitmap is
                    // emitted into it reaches the subscriber below.
                    Observable<Bitmap> ret = subject;
                    if (bitmap != null) {
                        Blurry.instance(surfaceView.getContext().getApplicationContext())
                                .radius(20)
                                .async(subject)
                                .capture(bitmap)
                                .startBlur();
                    } else {
                        // A missing frame becomes an error, so the subscriber logs a warning and
                        // the screenshot keeps its layout image.
                        ret = Observable.error(new Throwable("No bitmap available"));
                    }

                    return ret;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    (Bitmap blurredBitmap) -> {
                        // Runs on the main thread because of observeOn, which makes the
                        // setImageBitmap call legal.
                        if (screenshotImage != null) {
                            screenshotImage.setImageBitmap(blurredBitmap);
                        }
                    },
                    (throwable) ->
                            Timber.w("Failed to blur bitmap frame: " + throwable.getMessage())
                );

    }

    // ---------- Public Interface ----------
    public void notifyNightModeSet(boolean wasSuccessful) {
        // Called as the second step after nightToggleClickListener has added the overlay and
        // paused video updates.
        nightModeToggle.notifyTogglingTaskComplete();

        Timber.d("notifyNightModeSet with success %b", wasSuccessful);
        // On failure the overlay is removed, the toggle is flipped back, and video updates resume,
        // with no reveal animation.
        if (!wasSuccessful) {
            rootView.removeView(revealOverlay);
            nightModeToggle.setToggled(!nightModeToggle.isToggled());
            surfaceView.getRenderer().setUpdateVideoEnabled(true);
            return;
        }
        // On success, video resumes once the overlay fully covers it, and the overlay is removed
        // and analytics notified once it is fully revealed.
        revealOverlay.animateReveal(new RevealOverlayView.Callback() {
            @Override public void onViewFullyObscured() {
                surfaceView.getRenderer().setUpdateVideoEnabled(true);
            }

            @Override public void onViewFullyRevealed() {
                Timber.d("Reveal animation ended");
                rootView.removeView(revealOverlay);
                firemarshalAnalytics.onNightModeTransitionAnimationComplete();
            }
        });
    }

    /**
     * Also removes the end listener added in initViews. initViews runs only from the constructor,
     * so that listener is not added back for this instance.
     */
    public void onPause() {
        videoLoadingProgressAnimator.pause();
        videoLoadingProgressAnimator.removeAllListeners();
        coldProgressBar.setVisibility(View.GONE);
    }

    // ---------- Callbacks ----------
    public interface Callback {
        void onAlertsToggled(
                @NonNull VideoChrome videoChrome,
                boolean areAlertsEnabled
        );
        void onNightModeToggled(
                @NonNull VideoChrome videoChrome,
                boolean isNightModeEnabled
        );
        void onSettingsClicked(@NonNull VideoChrome videoChrome);
        void onAdjustModeToggled(
                @NonNull VideoChrome videoChrome,
                boolean isAdjustModeEnabled
        );
        void onViewAngleToggled(
                @NonNull VideoChrome videoChrome,
                boolean isToggledWideFov
        );
        void onFeedbackClicked(@NonNull VideoChrome videoChrome);
        /**
         * Return true if the tap was handled, which keeps the single-tap listener from toggling
         * chrome.
         */
        boolean onVideoViewClicked();
        /**
         * The return value is read as whether tilting can continue in that direction; false
         * disables that arrow.
         */
        boolean onTiltAdjustClicked(@NonNull VideoChrome videoChrome, @NonNull HubPanel.PanDirection direction);

        void onVideoViewTripleTwoFingerClicked();
        void onVideoViewDoubleClicked();
        void onTiltReset(@NonNull VideoChrome videoChrome);
        void onWifiInterferenceWarningClicked();

        /**
         * Queried by updateTiltIcons whenever tilt controls are shown or hidden.
         */
        boolean canPanInDirection(@NonNull HubPanel.PanDirection direction);
    }

    // ---------- Click Listeners ----------

    private View.OnClickListener tiltResetClickListener = view -> {
        // The view's pan is centered before the callback hears about the reset.
        surfaceView.setPan(RalroTorGLSurfaceView.PAN_CENTER, false);
        callback.onTiltReset(VideoChrome.this);
    };

    private View.OnClickListener adjustTiltDownClickListener = view -> {
        // Whatever the answer, the opposite arrow is re-enabled after a down step.
        boolean doKeepGoing = callback.onTiltAdjustClicked(VideoChrome.this, HubPanel.PanDirection.Down);
        if (!doKeepGoing) {
            tiltDownBtn.setEnabled(false);
            tiltDownBtn.setImageAlpha(TILT_ICON_DISABLED_ALPHA);
        }
        tiltUpBtn.setEnabled(true);
        tiltUpBtn.setImageAlpha(TILT_ICON_ENABLED_ALPHA);
    };

    private View.OnClickListener adjustTiltUpClickListener = view -> {
        // Mirrors the down listener, with the roles of the two arrows swapped.
        boolean doKeepGoing = callback.onTiltAdjustClicked(VideoChrome.this, HubPanel.PanDirection.Up);
        if (!doKeepGoing) {
            tiltUpBtn.setEnabled(false);
            tiltUpBtn.setImageAlpha(TILT_ICON_DISABLED_ALPHA);
        }
        tiltDownBtn.setEnabled(true);
        tiltDownBtn.setImageAlpha(TILT_ICON_ENABLED_ALPHA);
    };

    private View.OnClickListener adjustToggleClickListener = adjustToggle -> {
        toggleAdjustMode();
    };

    private View.OnClickListener feedbackButtonClickListener = feedbackButton -> {
        com.ralrotor.app.Analytics.logVideoFeedbackTappedEvent();
        callback.onFeedbackClicked(VideoChrome.this);
    };

    private View.OnClickListener alertToggleClickListener = (View alertToggle) -> {
        // The flag passed on is the negation of the button's toggled state as read at click time.
        boolean toggledOn = !((IconButtonView) alertToggle).isToggled();
        Timber.d("Alerts toggled. Enabled %b", toggledOn);
        callback.onAlertsToggled(this, toggledOn);
    };

    private View.OnClickListener wideToggleClickListener = wideToggle -> {
        surfaceView.setPan(RalroTorGLSurfaceView.PAN_CENTER, false);
        // STATE_CONTRACT is read as wide angle, the same mapping
        // setViewAngleToggleStateWithHubPanel uses when setting it.
        boolean isWideAngle = ((WideToggleView) wideToggle).getState() == WideToggleView.STATE_CONTRACT;
        if (isLandscape) {
            // The choice is stored per orientation, using the isLandscape value fixed at
            // construction.
            prefsManager.setLandscapeWideAngle(isWideAngle);
        } else {
            prefsManager.setPortraitWideAngle(isWideAngle);
        }
        callback.onViewAngleToggled(this, isWideAngle);
    };

    private View.OnClickListener settingsButtonClickListener = settingsBtn -> {
        callback.onSettingsClicked(this);
    };

    /**
     * Begins the two-step night mode exchange that notifyNightModeSet completes.
     */
    private View.OnClickListener nightToggleClickListener = nightToggle -> {
        // First capture the night mode reveal timeline
        firemarshalAnalytics.beginTransitionTimeline(Analytics.EVENT_NIGHT_MODE_TOGGLE);

        // Add reveal overlay view if it doesn't already exist
        if (revealOverlay == null) {
            // Created on the first toggle and reused afterward, filling the root view.
            revealOverlay = new RevealOverlayView(rootView.getContext());
            revealOverlay.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } else {
            // addView throws if the view already has a parent, so a reused overlay is removed
            // before being added again.
            rootView.removeView(revealOverlay);
        }
        rootView.addView(revealOverlay);
        // Raises the controls above the just-added overlay.
        videoControls.bringToFront();

        // Pause video rendering
        surfaceView.getRenderer().setUpdateVideoEnabled(false);

        // The requested mode is the negation of the toggle's state at click time.
        // notifyNightModeSet flips it back if the change fails.
        boolean isNightModeToggled = !((IconButtonView) nightToggle).isToggled();
        Timber.d("Night mode toggled. Is night mode %b", isNightModeToggled);
        callback.onNightModeToggled(this, isNightModeToggled);
    };

    private View.OnClickListener wifiInterferenceWarningClickListener = wifiInterferenceWarning -> {
        callback.onWifiInterferenceWarningClicked();
    };

    /**
     * Public so the owner can switch adjust mode too. It reads the current state but does not
     * change it, so the Adjusting state is entered or left only through setState.
     */
    public void toggleAdjustMode() {
        boolean wasAdjusting = state == State.Adjusting;
        Timber.d("AdjustToggle clicked. Was adjusting %b", wasAdjusting);

        animateUiForAdjustingState(!wasAdjusting);
        callback.onAdjustModeToggled(this, !wasAdjusting);
    }

    private Pair<String, Boolean> getAlertsInfo() {
        // The Pair carries the alert scope string first and the enabled flag second, as read by
        // showControls and updateAlertButton.
        return AlertsManager.Companion.getInstance(appContext).getAlertsInfo();
    }

}
