/*
 * Shows the live video from the primary hub in a GL surface view and keeps that stream, its panel
 * layout and the on-screen chrome in step with the hub. When the surface decoder is ready,
 * startPlayback checks for a VPN, resolves the hub, and either opens a new stream or reconfigures
 * one still running, while a compatibility and OTA check runs in parallel. Panel pans and FOV
 * changes go through two subjects that are combined with the primary hub and sampled before
 * reaching it. Speed, alert, second-device and first-frame subscriptions feed an auto-off timer
 * and error reporting to the hosting VideoActivity. Subscriptions are built in onResume and
 * startPlayback and torn down in onPause, and the instance is retained across rotation so that
 * state such as the night-mode override survives it.
 */
package com.ralrotor.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.ralrotor.app.AppVersion;
import com.ralrotor.app.GuidelinesUtil;
import com.ralrotor.app.HubWiFiConnectionMonitor;
import com.ralrotor.app.NightModeKt;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.SpeedMonitor;
import com.ralrotor.app.Util;
import com.ralrotor.app.VideoErrorResult;
import com.ralrotor.app.VpnUtilKt;
import com.ralrotor.app.ota.CompatibilityManager;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.rest.CustomerServiceInfoBuilder;
import com.ralrotor.app.ui.RalroTorGLSurfaceView;
import com.ralrotor.app.ui.RalroTorRect;
import com.ralrotor.app.ui.VideoChrome;
import com.ralrotor.app.ui.activity.VideoActivity;
import com.ralrotor.app.ui.fragment.feedback.FeedbackData;
import com.ralrotor.app.ui.view.AlertChrome;
import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.RvuStateManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.VideoStallMonitor;
import com.ralrotor.firemarshal.av.HubFrame;
import com.ralrotor.firemarshal.av.HubPanel;
import com.ralrotor.firemarshal.av.SurfaceDecoder;
import com.ralrotor.firemarshal.hub.AlertsManager;
import com.ralrotor.firemarshal.hub.GuidelineEvent;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.OtaProgressManager;
import com.ralrotor.firemarshal.thrift.generated.video.VideoStream;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.subjects.PublishSubject;

import timber.log.Timber;

/**
 * Serves as the pan listener for the GL surface view, the button callback for VideoChrome and the
 * disconnect callback for the WiFi monitor, so most user input and hub-loss events arrive through
 * the overrides further down.
 */
public class VideoFragment extends Fragment
        implements RalroTorGLSurfaceView.PanListener, VideoChrome.Callback,
        HubWiFiConnectionMonitor.Callback {

    /**
     * Request sent through hubPanelAnimationSubject. animateFramePanel writes the animated panel
     * back into hubFrame only when persistChange is true, so FOV animations replace the stored
     * panel and pan animations do not.
     */
    static class PanelAnimation {

        public final HubPanel panel;
        public final int durationMs;
        public final boolean persistChange;

        public PanelAnimation(@NonNull HubPanel panel, int durationMs, boolean persistChange) {
            this.panel = panel;
            this.durationMs = durationMs;
            this.persistChange = persistChange;
        }

        public static PanelAnimation createFovAnimation(@NonNull HubPanel panel) {
            return new PanelAnimation(panel, DEFAULT_PANEL_ANIMATION_LENGTH_MS, true);
        }

        public static PanelAnimation createPanAnimation(@NonNull HubPanel panel) {
            return new PanelAnimation(panel, DEFAULT_PANEL_ANIMATION_LENGTH_MS, false);
        }
    }

    /**
     * Result of the zip in startPlayback: the hub, its info and whether an OTA is running. A
     * failed OTA query is turned into false before it reaches this object.
     */
    static class VideoStartupRequirements {
        public final HubManager.Hub hub;
        public final HubManager.Hub.HubInfo hubInfo;
        public final boolean isOtaInProgress;

        public VideoStartupRequirements(HubManager.Hub hub, HubManager.Hub.HubInfo hubInfo, boolean isOtaInProgress) {
            this.hub = hub;
            this.hubInfo = hubInfo;
            this.isOtaInProgress = isOtaInProgress;
        }
    }

    /**
     * Pairs feedback data with the surface view, which may be null; getSurfaceView returns null
     * until the renderer is drawing.
     */
    public static class FeedbackInfo {
        @Nullable public final RalroTorGLSurfaceView surfaceView;
        public final FeedbackData feedbackData;
        FeedbackInfo(@Nullable RalroTorGLSurfaceView surfaceView, FeedbackData feedbackData) {
            this.surfaceView = surfaceView;
            this.feedbackData = feedbackData;
        }
    }

    /**
     * Seconds requestNotificationOnFirstUsableFrame waits for a matching frame before reporting a
     * NoFrame error.
     */
    private static final int TIME_BETWEEN_STREAM_AND_FIRST_FRAME_S = 15;
    /**
     * Shared by FOV and pan animations, so both move the panel over 500 ms.
     */
    private static final int DEFAULT_PANEL_ANIMATION_LENGTH_MS = 500;
    /**
     * Compared against whole kmph values, so a speed of 16 stays below the threshold and 17
     * reaches it.
     */
    private static final double SPEED_THRESHOLD_KMPH = 16.0934;
    /**
     * Seconds the WiFi interference warning stays visible after the most recent scan result.
     */
    private static final int WIFI_INTERFERENCE_WARNING_FADEOUT_TIME_S = 5;

    /**
     * Root layout inflated in onCreateView; VideoChrome and AlertChrome are built against it on
     * every resume.
     */
    @Nullable private AspectRatioFrameLayout aspectRatioFrameLayout;
    @Nullable private RalroTorGLSurfaceView surfaceView;
    private AlertChrome alertChrome;
    private HubManager hubManager;
    private Analytics firemarshalAnalytics;
    private Subscription hubPanelUpdateSubscription;
    private Subscription hubPanelAnimationSubscription;
    /**
     * Both subjects are fed by the pan and FOV methods and read only through the combineLatest
     * pipelines made in onResume, so anything published while paused is dropped until the next
     * resume resubscribes.
     */
    private PublishSubject<HubPanel> hubPanelUpdateSubject = PublishSubject.create();
    private PublishSubject<PanelAnimation> hubPanelAnimationSubject = PublishSubject.create();
    private Subscription hubVideoStartSubscription;
    private Subscription videoTimeoutSubscription;
    private Subscription speedEventSubscription;
    private Subscription secondPhoneEventSubscription;
    private VideoActivity videoActivity;
    private Context context;
    private Context appContext;
    private Subscription visionAlertSubscription;
    private Subscription nearbyHubSubscription;
    /**
     * Current frame layout. It is rebuilt for the orientation on every resume, and its panels are
     * replaced once the hub confirms a change.
     */
    private HubFrame hubFrame;
    private boolean alertsEnabled = false;
    private boolean hubOverheated = false;
    /**
     * Set when a start or configure reply arrives, even an unsuccessful one. It lets stopPlayback
     * send stopStream, lets the auto-off timer close the video, and decides how
     * speedThresholdExceeded reacts.
     */
    private boolean didCompleteStreamSetup;
    private boolean streamSuccessful;
    private VideoChrome videoChrome;
    private HubWiFiConnectionMonitor wiFiConnectionMonitor = new HubWiFiConnectionMonitor();
    private Subscription firstUsableFrameSubscription;
    /**
     * True while the chrome is in adjust mode. Pan gestures and overheat UI updates are skipped
     * while it is set, and the back button leaves adjust mode instead of leaving the screen.
     */
    private boolean adjustingViews = false;
    /**
     * Set by the deep-stall callback; clearVideoStallState reverts the session alert scope only
     * while this is true.
     */
    private boolean inDeepStall = false;
    /**
     * Kept up to date by the FeedbackData callbacks, so an expiring auto-off timer restarts
     * instead of closing the video.
     */
    private boolean showingFeedbackDialog = false;
    /**
     * Read by the doOnUnsubscribe in openVideoStream: when set, stopPlayback runs again once a
     * pending start finishes or is cancelled.
     */
    private boolean resetCalled  = false;
    /**
     * Set once when moving speed is seen before stream setup completes; cleared only when the
     * screen is really left in onPause.
     */
    private boolean ignoreSpeedForSession;
    private PreferencesManager prefsManager;
    private AlertsManager alertsManager;
    private Subscription getAlertStateSub;
    /**
     * Once the user toggles night mode, setHubFrame keeps the previous frame's night setting
     * instead of asking NightModeKt; a real pause clears it.
     */
    private boolean nightModeOverride = false;
    private Subscription wifiScanSubscription;
    private Subscription wifiInterferenceFadeoutSubscription;
    private Subscription hubConfigureSubscription;
    private Subscription isRsmUpSub;

    /**
     * Returns true to consume the back press only while adjusting, so back leaves adjust mode
     * rather than the screen.
     */
    public boolean onBackPressed() {
        if (adjustingViews) {
            videoChrome.toggleAdjustMode();
            return true;
        }
        return false;
    }

    public static VideoFragment newInstance() {
        VideoFragment fragment = new VideoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("Lifecycle - onCreate");
        // The instance is retained, so fields such as hubFrame, nightModeOverride and
        // ignoreSpeedForSession survive a rotation, while onPause uses isChangingConfigurations to
        // decide how much to tear down.
        setRetainInstance(true);
        // appContext is already set here because onAttach runs before onCreate.
        this.hubManager = HubManager.getSharedInstance(this.appContext);
        this.firemarshalAnalytics = Analytics.getSharedInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("Lifecycle - onResume %d", this.hashCode());
        RvuStateManager.Companion.getSharedInstance(this.appContext).clearRvuData();

        OtaManager otaManager = OtaManager.getSharedInstance(this.appContext);
        // When an OTA already blocks the app, the OTA screen is shown here; startPlayback returns
        // early in the same case so it does not open a second one.
        if (otaManager.isBlockedOnOta()) {
            OtaManager.OtaInfo otaInfo = otaManager.getOtaInfo();
            Timber.d("An OTA was started earlier and is in progress. OTA Info: " + otaInfo.toString());
            if (videoActivity != null) videoActivity.showOtaScreen(otaInfo.getType(), true);
        }

        // Clears the flag from any earlier reset so a start made in this session does not call
        // stopPlayback on unsubscribe unless reset runs again.
        resetCalled = false;

        // Only when the hub reports that no stream is running does this start a fresh analytics
        // timeline and try the BLE wake, so a stream kept through rotation does not restart the
        // timeline.
        this.hubManager.getPrimaryHub()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(hub -> {
                    return hub.didStartStream().map(streamStarted -> new Pair<>(hub, streamStarted));
                })
                .subscribe(hubStreamStartedPair -> {
                    HubManager.Hub hub = hubStreamStartedPair.first;
                    boolean didStartStream = hubStreamStartedPair.second;

                    if (!didStartStream) {
                        Analytics.init(
                                appContext,
                                AppVersion.getSharedInstance(appContext).getBranchVersion()
                        );
                        Analytics.getSharedInstance().beginTimeline();
                        wakeRsm(hub);
                    }
                });

        if (this.surfaceView != null) {
            Timber.d("Resuming surfaceView");
            this.surfaceView.onResume();
        }

        // The frame type follows the current orientation and the saved wide-angle preference. In
        // landscape the renderer's placeholder cylinder comes from the panel whose identifier
        // contains "landscape.cylinder".
        if (isLandscape()) {
            setHubFrame(HubFrame.Type.DefaultLandscape, appContext, this.prefsManager.isLandscapeWideAngle());
            if (this.surfaceView != null) {
                this.surfaceView.getRenderer().setPlaceholderLandscapeCylinder(
                        hubFrame.getPanelByIdentifierSubstring("landscape.cylinder")
                );
            }
        } else {
            setHubFrame(HubFrame.Type.DefaultPortrait, appContext, this.prefsManager.isPortraitWideAngle());
        }

        // Both chromes are rebuilt against the layout from onCreateView. A hub that overheated
        // before the pause keeps its alert button state through forceAlertButtonUpdate.
        this.videoChrome = new VideoChrome(this.aspectRatioFrameLayout, this.hubFrame, this);
        if (hubOverheated) this.videoChrome.forceAlertButtonUpdate();

        this.alertChrome = new AlertChrome(this.aspectRatioFrameLayout);

        // Cancelling the old pipeline first keeps repeated resumes from leaving two subscribers
        // that would each send the same panel to the hub.
        if (this.hubPanelUpdateSubscription != null) {
            this.hubPanelUpdateSubscription.unsubscribe();
            this.hubPanelUpdateSubscription = null;
        }

        // combineLatest emits only after both a primary hub and a panel exist, and sample keeps
        // the latest pair per 30 ms window. For example, five pan taps inside one window send only
        // the fifth panel to adjustFramePanel.
        this.hubPanelUpdateSubscription = Observable.combineLatest(
                    this.hubManager.getPrimaryHub(),
                    this.hubPanelUpdateSubject.asObservable(),
                    (Pair::new)
                ).sample(30, TimeUnit.MILLISECONDS)
                .subscribe(hubPanelPair -> {
                    adjustFramePanel(hubPanelPair.first, hubPanelPair.second);
                });

        if (this.hubPanelAnimationSubscription != null) {
            this.hubPanelAnimationSubscription.unsubscribe();
            this.hubPanelAnimationSubscription = null;
        }

        // Same pairing and 30 ms sampling as the update pipeline, but the result goes to
        // animateFramePanel with the animation's duration and persist flag.
        this.hubPanelAnimationSubscription = Observable.combineLatest(
                    this.hubManager.getPrimaryHub(),
                    this.hubPanelAnimationSubject.asObservable(),
                    (Pair::new)
                ).sample(30, TimeUnit.MILLISECONDS)
                .subscribe(hubPanelPair -> {
                    animateFramePanel(hubPanelPair.first, hubPanelPair.second);
                });

    }

    @Override
    public void onAttach(Context context) {
        Timber.d("Lifecycle - onAttach");
        super.onAttach(context);
        // The application context is kept for the shared managers. The activity context is cleared
        // in onDetach and is used as an attached check by startVideoTimer and the stall listener.
        this.appContext = context.getApplicationContext();
        this.context = context;
        this.prefsManager = PreferencesManager.getInstance(this.appContext);
        this.alertsManager = AlertsManager.Companion.getInstance(appContext);
        Activity activity = getActivity();
        // Every activity callback in this class goes through videoActivity, so any other host is
        // rejected immediately.
        if (!(activity instanceof VideoActivity)) {
            throw new IllegalStateException("Parent activity is not " + VideoActivity.class.getSimpleName());
        }
        this.videoActivity = (VideoActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.d("Lifecycle - onDetach");
        // Clearing these lets late callbacks skip their activity calls through the null checks
        // rather than touching a detached activity.
        videoActivity = null;
        context = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Timber.d("Lifecycle - onPause");
        // Separates a rotation, where the running stream is kept and later reconfigured, from
        // really leaving the screen.
        boolean isChangingConfigurations = getActivity() != null && getActivity().isChangingConfigurations();
        // On a real pause the stream is stopped through reset, the "preference" alert scope is
        // reverted, and the night override and the per-session speed exemption are cleared so the
        // next visit starts from defaults.
        if(!isChangingConfigurations) {
            Timber.d("onPause & not changing configurations. Start subscription %s", hubVideoStartSubscription);
            firemarshalAnalytics.setStoppedVideoReason(Analytics.EventType.Background);
            this.reset();

            revertAlertState("preference");

            nightModeOverride = false;
            adjustingViews = false;

            ignoreSpeedForSession = false;
        } else {
            // On rotation only adjust mode is dropped. If the hub still reports the stream as
            // started, proceedWithVideo later reconfigures it for the new frame instead of opening
            // a new one.
            adjustingViews = false;
            // if adjusting and rotate, exit adjust mode and stay in ChromePlaying state
            hubManager.getPrimaryHub().subscribe(HubManager.Hub::videoWillStopOnRotation);
        }

        if (isChangingConfigurations) {
            firemarshalAnalytics.beginTransitionTimeline(Analytics.EVENT_ROTATION);
        }

        // Everything below runs for both rotation and a real pause: the GL view pauses and every
        // per-session subscription is cancelled, to be rebuilt by onResume and startPlayback.
        if (this.surfaceView != null) {
            this.surfaceView.onPause();
            Timber.d("Pausing surfaceView");
        }

        if (this.nearbyHubSubscription != null) {
            this.nearbyHubSubscription.unsubscribe();
            this.nearbyHubSubscription = null;
        }

        if (this.hubPanelUpdateSubscription != null) {
            this.hubPanelUpdateSubscription.unsubscribe();
            this.hubPanelUpdateSubscription = null;
        }

        if (this.hubPanelAnimationSubscription != null) {
            this.hubPanelAnimationSubscription.unsubscribe();
            this.hubPanelAnimationSubscription = null;
        }

        hubConfigureSubscription = RxUtil.safeUnSubscribe(hubConfigureSubscription);

        if (wifiScanSubscription != null) {
            wifiScanSubscription.unsubscribe();
            wifiScanSubscription = null;
        }

        wifiInterferenceFadeoutSubscription = RxUtil.safeUnSubscribe(wifiInterferenceFadeoutSubscription);

        this.unsubscribeFromVisionAlerts();
        this.unsubscribeFromSpeedEvents();
        // Rotation analytics: the transition timeline begun above gets its enter event, and the
        // last state is marked as transitioning so the rotation can be closed when the first frame
        // arrives.
        if (isChangingConfigurations) {
            firemarshalAnalytics.addVideoTransitionTimelineEvent(
                    Analytics.EventType.VideoTransitionEnter,
                    Analytics.EVENT_ROTATION
            );
            firemarshalAnalytics.setLastState(Analytics.LastVideoState.TransitionVideoState);
        }
        this.unsubscribeFromSecondPhoneEvents();

        this.unsubscribeFromFirstUsableFrameSub();
        getAlertStateSub = RxUtil.safeUnSubscribe(getAlertStateSub);

        // videoChrome is created in onResume, so it exists by the time onPause runs.
        videoChrome.onPause();

        // Cancels any pending RSM check so a late reply cannot switch chrome that is no longer on
        // screen to the cold loading state.
        isRsmUpSub = RxUtil.safeUnSubscribe(isRsmUpSub);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("Lifecycle - onCreateView");

        // The layout's root must be an AspectRatioFrameLayout; the cast fails otherwise.
        this.aspectRatioFrameLayout = (AspectRatioFrameLayout) inflater.inflate(R.layout.fragment_video, container, false);

        this.surfaceView = (RalroTorGLSurfaceView) this.aspectRatioFrameLayout.findViewById(R.id.videoSurface);
        this.surfaceView.setPanListener(this);
        // The callback is given an orientation-dependent frame size: 1152 by 640 in landscape and
        // 640 by 1024 in portrait.
        int frameWidth = isLandscape() ? 1152 : 640;
        int frameHeight = isLandscape() ? 640 : 1024;
        this.surfaceView.setCallback(frameWidth, frameHeight, new RalroTorGLSurfaceView.Callback() {
            @Override
            public void onSurfaceDecoderReady(SurfaceDecoder surfaceDecoder) {
                Timber.d("SurfaceDecoder ready, starting playback. isResumed %s", VideoFragment.this.isResumed());
                // The decoder can become ready after the fragment has paused; playback starts only
                // while resumed, and the next resume brings a fresh decoder callback.
                if (VideoFragment.this.isResumed()) {
                    startPlayback(surfaceDecoder);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                errorOccurred(throwable);
            }
        });

        // The renderer is chosen from the display's actual rotation, so both 90 and 270 degrees
        // give landscape frames but with different renderer orientations.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                this.surfaceView.setRenderer(RalroTorRect.SCREEN_ROTATION.LANDSCAPE);
                break;
            case Surface.ROTATION_270:
                this.surfaceView.setRenderer(RalroTorRect.SCREEN_ROTATION.UPSIDEDOWN_LANDSCAPE);
                break;
            case Surface.ROTATION_0:
                this.surfaceView.setRenderer(RalroTorRect.SCREEN_ROTATION.PORTRAIT);
                break;
            case Surface.ROTATION_180:
                this.surfaceView.setRenderer(RalroTorRect.SCREEN_ROTATION.UPSIDEDOWN_PORTRAIT);
                break;
        }

        return this.aspectRatioFrameLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Lifecycle - onDestroy %d", this.hashCode());
    }

    /**
     * resetCalled is set before stopPlayback so that, if a start is still pending and stopPlayback
     * skips its work, the start's doOnUnsubscribe repeats the stop. The auto-off timer is
     * cancelled so it cannot fire into a stopped session.
     */
    private void reset() {
        Timber.d("Resetting");
        this.resetCalled = true;
        this.stopPlayback();
        this.inDeepStall = false;

        if (this.videoTimeoutSubscription != null) {
            videoTimeoutSubscription.unsubscribe();
            videoTimeoutSubscription = null;
        }
    }

    private void subscribeToSpeedEvents(@NonNull HubManager.Hub hub, boolean hubObdDisabled) {

        // One speed subscription per session; onPause clears the field, which lets the next
        // playback subscribe again.
        if (speedEventSubscription != null) {
            Timber.d("already subscribed to speed events (monzad)");
            return;
        }

        // Speed comes from monzad events. With the device speed fallback enabled, the device's own
        // speed is used when OBD is disabled, or when no monzad speed arrives within 5 seconds.

        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(getContext()
                .getApplicationContext());
        boolean useDeviceSpeedFallback = dpm.getDeviceSpeedFallbackEnabled();
        Timber.d("Observing speed events. Obd disabled %b. Use device speed fallback %b",
                hubObdDisabled, useDeviceSpeedFallback);

        Observable<Integer> speedObservable;

        // Three sources: monzad events only when the fallback is off; device speed only when OBD
        // is disabled; otherwise monzad events, switching to device speed if no event arrives
        // within 5 s. Once a first monzad event arrives, the per-item timeout is never(), so no
        // later gap causes a switch.
        if (!useDeviceSpeedFallback) {
            speedObservable = createMonzadSpeedObservable(hub);
        } else if (hubObdDisabled) {
            speedObservable = SpeedMonitor.observeSpeed(getContext().getApplicationContext());
        } else {
            speedObservable = createMonzadSpeedObservable(hub)
                    .timeout(() -> Observable.timer(5, TimeUnit.SECONDS),
                            item -> Observable.never(),
                            SpeedMonitor.observeSpeed(getContext().getApplicationContext())
                    );
        }

        // distinctUntilChanged keeps a steady speed from restarting the auto-off timer on every
        // repeat. An error only logs, and the field stays set, so no new subscription is made
        // until onPause clears it.
        this.speedEventSubscription = speedObservable
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleSpeedUpdate,
                        throwable -> {
                            Timber.e(throwable, "failed to subscribe to speed event (monzad)");
                        });
    }

    @NonNull
    private Observable<Integer> createMonzadSpeedObservable(@NonNull HubManager.Hub hub) {
        // Assumes every "monzad.speed" event carries an integer "monzad.speed.kmph" entry in its
        // userInfo.
        return hub.observeHubEvents()
                .filter(hubEvent -> hubEvent.event.equals("monzad.speed"))
                .map(hubEvent -> hubEvent.userInfo.get("monzad.speed.kmph").getIntegerValue())
                .doOnNext(speed -> Timber.d("Got speed event (monzad): %d kmph", speed));
    }

    /**
     * Example: 20 kmph reaches the threshold and goes to speedThresholdExceeded; 5 kmph only
     * restarts the auto-off timer; 0 or a negative value does nothing.
     */
    final void handleSpeedUpdate(int speedKmph) {
        if (speedKmph >= SPEED_THRESHOLD_KMPH) {
            speedThresholdExceeded();
        } else if (speedKmph > 0) {
            startVideoTimer();
        }
    }

    // When another device acquires the video stream, report a foreign device error.
    private void subscribeToSecondPhoneEvents(@NonNull HubManager.Hub hub) {
        // Only one second-phone subscription per session; onPause clears the field.
        if (this.secondPhoneEventSubscription == null) {
            this.secondPhoneEventSubscription = hub.observeHubEvents()
                    .filter(hubEvent -> hubEvent.event.equals("app.acquire.video"))
                    .map(hubEvent -> hubEvent.userInfo)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(userInfo -> {
                        String uuid = userInfo.get("app.acquire.video.device.uuid").getStringValue();
                        // Ignore If This Device
                        if (!uuid.equals(Build.SERIAL)) {
                            String otherPhoneName = userInfo.get("app.acquire.video.device.description").getStringValue();
                            Timber.d("got second phone event, name: %s", otherPhoneName);
                            Bundle bundle = new Bundle();
                            bundle.putString("secondPhoneName", otherPhoneName);
                            errorOccurred(VideoErrorResult.Companion.createWithAppError(VideoErrorResult.ErrorType.ForeignDevice, bundle));
                        }
                    }, throwable -> {
                        Timber.e(throwable, "failed to subscribe to second phone events");
                    });
        }
    }

    /**
     * Updates both the local flag, which handleNewVideoConfiguration reapplies, and whether the
     * alert chrome draws alerts.
     */
    private void toggleAlerts(boolean enabled) {
        this.alertsEnabled = enabled;
        this.alertChrome.setAlertDisplayEnabled(enabled);
    }

    private void subscribeToAlerts(@NonNull HubManager.Hub hub) {
        Timber.d("ALERTS - subscribe to alerts");
        // Alert and audio-played events pass only when they carry userInfo; overheat, guideline
        // and cross-traffic events pass without it.
        this.visionAlertSubscription = hub.observeHubEvents()
                .filter(hubEvent -> {
                    boolean hasUserInfo = hubEvent.userInfo != null;
                    boolean isAlert = hubEvent.event.equals("visiond.alert");
                    boolean isAudioAlertPlayed = hubEvent.event.equals("visiond.alert.audio.played");
                    boolean isOverheated = hubEvent.event.equals("visiond.overheated");
                    boolean isGuideline = hubEvent instanceof GuidelineEvent;
                    boolean isCrossTraffic = hubEvent.event.equals("visiond.cross_traffic");
                    boolean isCrossTrafficAudioPlayed = hubEvent.event.equals("visiond.cross_traffic.audio.played");
                    return (hasUserInfo && (isAlert || isAudioAlertPlayed)) || isOverheated || isGuideline || isCrossTraffic || isCrossTrafficAudioPlayed;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> {
                    // Overheating always sets the flag, but while adjusting the disabled-alert
                    // banner, button refresh and alert clearing are skipped.
                    if (event.event.equals("visiond.overheated")) {
                        Timber.d("ALERTS - hub overheated, alerts disabled");
                        hubOverheated = true;
                        if (!adjustingViews) {
                            if (videoActivity != null) videoActivity.showDisabledAlert();
                            videoChrome.forceAlertButtonUpdate();
                            alertChrome.clearVisionAlerts();
                        }

                    } else {

                        // Any non-guideline event is taken to mean the hub is no longer
                        // overheated, so the flag and battery alert are cleared and the button is
                        // refreshed.
                        if(!event.event.equals("visiond.guideline")) {
                            hubOverheated = false;
                            if (videoActivity != null) videoActivity.hideBatteryAlert();
                            videoChrome.forceAlertButtonUpdate();
                        }

                        // The auto-off timer restarts only when the alert chrome reports that it
                        // handled the event.
                        if (alertChrome.onReceiveVisionAlertEvent(event, hubFrame)) {
                            startVideoTimer();
                        }

                    }
                }, throwable -> {
                    Timber.e(throwable, "Failed to subscribe to audio + vision alerts");
                });
    }

    private void unsubscribeFromVisionAlerts() {
        Timber.d("ALERTS - unsubscribe from alerts");
        if (this.visionAlertSubscription != null) {
            this.visionAlertSubscription.unsubscribe();
            this.visionAlertSubscription = null;
        }
    }

    private void unsubscribeFromSpeedEvents() {
        if (this.speedEventSubscription != null) {
            this.speedEventSubscription.unsubscribe();
            this.speedEventSubscription = null;
        }
    }

    private void unsubscribeFromSecondPhoneEvents() {
        if (this.secondPhoneEventSubscription != null) {
            this.secondPhoneEventSubscription.unsubscribe();
            this.secondPhoneEventSubscription = null;
        }
    }

    // Note: Called from onPause method so should only stop the stream
    // when not currently changing device orientation.
    private void stopPlayback() {
        // The stream is stopped only when no start is pending. If a start is still in flight, the
        // work is left to that start's doOnUnsubscribe, which calls this again when resetCalled is
        // set.
        if (this.hubVideoStartSubscription == null || this.hubVideoStartSubscription.isUnsubscribed()) {
            // stopStream is sent only after a start or configure reply, so a stream the hub never
            // confirmed is not stopped.
            if (this.didCompleteStreamSetup) {
                Timber.d("ANALYTICS - logged stream ended");
                prefsManager.setLastStreamInfo("stream_ended");
                this.hubManager.getPrimaryHub().subscribe(hub -> hub.stopStream(this));
            }

            firemarshalAnalytics.setGuidelineStateInfo(
                    prefsManager.areGuidelinesEnabled(),
                    prefsManager.areGuidelinesDynamicDepthEnabled()
            );
            // Clearing the flag makes the auto-off timer and speed handling treat the session as
            // not set up until the next start or configure reply.
            didCompleteStreamSetup = false;

            wiFiConnectionMonitor.stop();
            unsubscribeFromFirstUsableFrameSub();
        }
    }

    private void maybeShowColdLoading(HubManager.Hub hub) {
        // startPlayback has already set LoadingWarm, so a hub reporting RSM up leaves that screen,
        // and a hub reporting it down switches to LoadingCold. A failure also shows the cold
        // screen unless the error is the WiFi-not-found case.
        isRsmUpSub = hub.isRsmUp().subscribe(
                isRsmUp -> {
                    if (isRsmUp) {
                        Timber.d("is_rsm_up: yes, skip loading screen");
                        Analytics.getSharedInstance().addTimelineEvent(Analytics.EventType.StartStreamWarm);
                    } else {
                        Timber.d("is_rsm_up: no, show loading screen");
                        videoChrome.setState(VideoChrome.State.LoadingCold);
                        Analytics.getSharedInstance().addTimelineEvent(Analytics.EventType.StartStreamCold);
                    }
                },
                throwable -> {
                    Timber.e(throwable, "Failed to get isRsmUp");
                    if (!isWifiNotFoundException(throwable)) {
                        videoChrome.setState(VideoChrome.State.LoadingCold);
                        Analytics.getSharedInstance().addTimelineEvent(Analytics.EventType.StartStreamCold);
                    }
                }
        );
    }

    private void startPlayback(SurfaceDecoder decoder) {
        Timber.d("startPlayback with decoder %d", decoder.hashCode());

        // Clears any stall left from a previous stream, including reverting alerts if a deep stall
        // forced them on.
        clearVideoStallState();

        // Alerts stay hidden while loading; proceedWithVideo and then handleNewVideoConfiguration
        // set them from the alert state.
        this.alertChrome.setAlertDisplayEnabled(false);

        if (this.nearbyHubSubscription != null) {
            Timber.w("nearbyHubSub is not null on startPlayback!");
            nearbyHubSubscription.unsubscribe();
        }

        // If the VPN dialog is shown, no hub work starts at all; dismissing it reports a VpnActive
        // error.
        boolean didShowVpnDialog = VpnUtilKt.showVpnDialogIfNecessary(getActivity(), dialog -> {
            errorOccurred(VideoErrorResult.Companion.createWithAppError(VideoErrorResult.ErrorType.VpnActive, null));
        });

        if (!didShowVpnDialog) {
            // Replaces whatever was in the field; onPause cancels this chain, which also ends the
            // compatibility check if the screen is left.
            this.nearbyHubSubscription =
                hubManager.getPrimaryHub()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(hub ->
                        {
                            // Log rolling runs on its own subscription; its outcome is only logged
                            // and never delays or blocks playback.
                            hub.rollLogs()
                                    .flatMap(files -> {
                                        Timber.d("Finished rolling %s logs", files.size());
                                        return Observable.just("");
                                    })
                                    .subscribe(fileName -> {
                                        if (TextUtils.isEmpty(fileName)) {
                                            Timber.d("No files were pulled");
                                        } else {
                                            Timber.d("Successfully downloaded file. %s", fileName);
                                        }
                                    }, throwable -> {
                                        Timber.e(throwable, "Failed to download files.");
                                    });

                            // proceedWithVideo starts or reconfigures the stream here, before hub
                            // info arrives, so streaming and the compatibility check below run in
                            // parallel.
                            this.videoChrome.setState(VideoChrome.State.LoadingWarm);
                            proceedWithVideo(hub, decoder);
                            // zip waits for hub info and the OTA flag; an OTA query error counts
                            // as no OTA rather than failing startup.
                            return Observable.zip(
                                    Observable.just(hub),
                                    hub.getHubInfo(),
                                    hub.isOtaInProgress().onErrorResumeNext(Observable.just(false)),
                                    VideoStartupRequirements::new
                            );
                        }
                    )
                    .subscribe(videoStartupRequirements -> {
                        HubManager.Hub.HubInfo hubInfo = videoStartupRequirements.hubInfo;
                        boolean isOtaInProgress = videoStartupRequirements.isOtaInProgress;

                        // A blocking OTA was already shown by onResume, so nothing more happens
                        // here.
                        if (OtaManager.getSharedInstance(appContext).isBlockedOnOta()) {
                            // Handled in onResume
                            return;
                        }

                        // An OTA found on the hub without a local record is marked in progress and
                        // shown with the unknown type.
                        if (isOtaInProgress) {
                            Timber.d("An OTA is in progress but we're not sure know what started it. Bringing up OtaActivity to watch progress.");
                            OtaProgressManager.getSharedInstance(appContext).setOtaInProgress(true);
                            if (videoActivity != null) videoActivity.showOtaScreen(OtaManager.OTA_TYPE_UNKNOWN, true);
                            return;
                        }

                        Timber.d("HUB CHECK - hub version: " + hubInfo.hubFwVersion.number + ", " +
                                hubInfo.hubFwVersion.branch);

                        AppVersion appVersion = AppVersion.getSharedInstance(appContext);
                        Timber.d("HUB CHECK - app min fw version: " + appVersion.getMinFwNumber() +
                                ", branch: " + appVersion.getBranch() + ")");

                        boolean willShowVideo = false;

                        // Compatibility codes: 0 shows video, 1 asks for an app update, 2 starts a
                        // hub OTA. Any other value leaves willShowVideo false and shows nothing
                        // further.
                        int compatibility = CompatibilityManager.checkCompatibility(
                                appContext,
                                appVersion.getBranch(),
                                appVersion.getNumber(),
                                appVersion.getMinFwNumber(),
                                hubInfo.hubFwVersion.branch,
                                hubInfo.hubFwVersion.number,
                                hubInfo.hubFwVersion.minimumCompatibleNumber
                        );

                        switch (compatibility) {

                            case 0: // compatible
                                Timber.d("HUB CHECK - no ota, no update");
                                com.ralrotor.app.Analytics.setSessionDestination(com.ralrotor.app.Analytics.LaunchDestination.Video, true);
                                willShowVideo = true;
                                break;

                            case 1: // app update needed
                                Timber.d("HUB CHECK - abort, update app");
                                // resetCalled is set so the pending start's doOnUnsubscribe stops
                                // the stream that proceedWithVideo already began.
                                resetCalled = true;
                                // The dialog is posted to the main thread through a scheduler
                                // worker instead of being shown directly in this callback.
                                AndroidSchedulers.mainThread().createWorker().schedule(() -> {
                                    if (videoActivity != null) CompatibilityManager.showIncompatibleAppDialog(videoActivity);
                                });
                                com.ralrotor.app.Analytics.setSessionDestination(com.ralrotor.app.Analytics.LaunchDestination.Incompatible, true);
                                break;

                            case 2: // hub update needed
                                Timber.d("HUB CHECK - abort, do ota");
                                if (videoActivity != null) {
                                    // resetCalled is set only when an activity is there to show
                                    // the OTA screen; otherwise the stream is left as is.
                                    resetCalled = true;
                                    videoActivity.showOtaScreen(OtaManager.COMPAT_OTA, false);
                                }
                                com.ralrotor.app.Analytics.setSessionDestination(com.ralrotor.app.Analytics.LaunchDestination.Update, true);
                                break;
                        }

                        // Speed monitoring starts only for a compatible hub, and the hub's OBD
                        // state picks the speed source.
                        if (willShowVideo) {
                            boolean obdDisabled = hubInfo.isObdStateDisabled();
                            subscribeToSpeedEvents(videoStartupRequirements.hub, obdDisabled);
                        }
                    }, throwable -> {
                        Timber.e(throwable, "Failed to start video stream");
                        errorOccurred(throwable);
                    });
        }
    }

    public void proceedWithVideo(
            HubManager.Hub hub,
            SurfaceDecoder decoder) {

        // Runs in a fixed order: timeline event, RSM check, guideline pull, alert subscription,
        // alert chrome state, second-phone watch, then stream start or reconfigure.
        Analytics.getSharedInstance().addTimelineEvent(Analytics.EventType.SelectHub);
        maybeShowColdLoading(hub);
        pullGuidelinesInfo();
        this.subscribeToAlerts(hub);
        // The local copy of the manager's state sets both the field and the chrome, so both start
        // each playback in agreement.
        boolean alertsEnabled = this.areAlertsEnabled();
        if (alertsEnabled) {
            this.alertsEnabled = true;
            this.alertChrome.setAlertDisplayEnabled(true);
            Timber.d("ALERTS - starting playback, enable alert chrome");
        } else {
            this.alertsEnabled = false;
            this.alertChrome.setAlertDisplayEnabled(false);
            Timber.d("ALERTS - starting playback, disable alert chrome");
        }
        this.subscribeToSecondPhoneEvents(hub);

        // A hub whose stream survived a rotation is reconfigured for the new frame, while one with
        // no stream gets a fresh start.
        hub.didStartStream()
            .subscribe(didStartStream -> {
                if (didStartStream) {
                    Timber.d("startPlayback -> configureStream");
                    configureVideoStream(hub, decoder);
                } else {
                    Timber.d("startPlayback -> openVideoStream");
                    openVideoStream(hub, decoder); }
            });

    }

    /**
     * The renderer is told to reload guideline parameters only when the pull reports that the
     * saved values changed and a renderer exists.
     */
    private void pullGuidelinesInfo() {
        GuidelinesUtil.pullGuidelinesAndSave(appContext)
                .subscribe(updated -> {
                    Timber.d("Retrieved guidelines info and saved");
                    if (surfaceView != null && surfaceView.getRenderer() != null && updated) {
                        Timber.d("guidelines - notify renderer of guidelines update");
                        surfaceView.getRenderer().notifyGuidelineParametersChanged();
                    }
                }, throwable -> {
                    Timber.e(throwable, "Failed to pull hub guideline parameters");
                });
    }

    /**
     * Adjust the pan of the panel in the specified direction.
     * @param preadjustedHubPanel the hubPanel to pan in the specified direction
     * @param direction the direction to pan
     * @return true if the panel reported a limit check result of 1
     */
    public boolean panInDirection(@NonNull HubPanel preadjustedHubPanel, @NonNull HubPanel.PanDirection direction) {
        // Angles are converted to degrees before the increment is added, so getPanIncrement is
        // used as a value in degrees.
        Context context = getContext().getApplicationContext();
        double hPanDegrees = Math.toDegrees(preadjustedHubPanel.getHpan());
        double vPanDegrees = Math.toDegrees(preadjustedHubPanel.getVpan());
        double panInc = preadjustedHubPanel.getPanIncrement();
        int limitCheck;
        // Vertical moves go through updateVPanAndSave, which takes the context and direction,
        // while horizontal moves go through updateHPan, which takes neither. Example: a vpan of 10
        // degrees with an increment of 5 asks for 15 degrees on Up and 5 degrees on Down.
        switch (direction) {
            case Up:
                limitCheck = preadjustedHubPanel.updateVPanAndSave(context, vPanDegrees + panInc, direction);
                Timber.d("PTZ - vPan from %f to %f", vPanDegrees, Math.toDegrees(preadjustedHubPanel.getVpan()));
                break;
            case Down:
                limitCheck = preadjustedHubPanel.updateVPanAndSave(context, vPanDegrees - panInc, direction);
                Timber.d("PTZ - vPan from %f to %f", vPanDegrees, Math.toDegrees(preadjustedHubPanel.getVpan()));
                break;
            case Left:
                limitCheck = preadjustedHubPanel.updateHPan(hPanDegrees - panInc);
                Timber.d("PTZ - hPan from %f to %f", hPanDegrees, Math.toDegrees(preadjustedHubPanel.getHpan()));
                break;
            case Right:
                limitCheck = preadjustedHubPanel.updateHPan(hPanDegrees + panInc);
                Timber.d("PTZ - hPan from %f to %f", hPanDegrees, Math.toDegrees(preadjustedHubPanel.getHpan()));
                break;
            default:
                return false;
        }
        Timber.d("PTZ - adjusted pan angle, update subject");
        // A copy is published so the sampled pipeline sends a snapshot that later taps on the
        // frame's panel cannot change.
        HubPanel setPanPanel = preadjustedHubPanel.deepCopy();
        boolean isCylindrical = preadjustedHubPanel.panelInfo.isSetCyl_params();
        // For a cylindrical panel the renderer's placeholder is updated right away, before the hub
        // confirms the change.
        if (isCylindrical) {
            surfaceView.getRenderer().setPlaceholderLandscapeCylinder(setPanPanel);
        }
        this.hubPanelUpdateSubject.onNext(setPanPanel);
        // Only the limit result 1 counts as true; the chrome gets this back through
        // onTiltAdjustClicked.
        return limitCheck == 1;
    }

    /**
     * Switch to a panel of the given panelType.
     * @param preadjustedHubPanel the current hubPanel
     * @param panelType the panelType to switch to
     */
    public void adjustFov(HubPanel preadjustedHubPanel, HubPanel.PanelType panelType) {
        Context context = getContext().getApplicationContext();
        HubPanel.PanelType oldPanelType = preadjustedHubPanel.type;
        // The new panel is built from the panel type and the saved user adjustments, not from the
        // current panel; the current panel is used only for its type in the log.
        HubPanel updatedPanel = HubFrame.createPanelWithUserAdjustments(panelType, context);
        Timber.d("PTZ - panel type from %s to %s", oldPanelType, updatedPanel.type);
        boolean isCylindrical = updatedPanel.panelInfo.isSetCyl_params();
        // Cylindrical panels are sent through the update subject without animation; other types go
        // through a 500 ms animation whose result is written back into hubFrame.
        if (isCylindrical) {
            Timber.d("PTZ - switched panel type for FOV adjustment, update update subject");
            HubPanel copy = updatedPanel.deepCopy();
            this.hubPanelUpdateSubject.onNext(copy);
        } else {
            Timber.d("PTZ - switched panel type for FOV adjustment, update animation subject");
            this.hubPanelAnimationSubject.onNext(PanelAnimation.createFovAnimation(updatedPanel.deepCopy()));
        }
    }

    /**
     * pan to a given hPan/vPan angle, in degrees, with animation.
     */
    public void panToAngle(HubPanel preadjustedHubPanel, double hpanDegrees, double vpanDegrees) {
        // The given panel is changed in place, and a copy is published with persistChange false,
        // so animateFramePanel does not replace the frame's panel with it.
        preadjustedHubPanel.updateHPan(hpanDegrees);
        preadjustedHubPanel.updateVPan(vpanDegrees);
        Timber.d("PTZ - adjusted hpan/vpan angle, publish to animation subject");
        this.hubPanelAnimationSubject.onNext(PanelAnimation.createPanAnimation(preadjustedHubPanel.deepCopy()));
    }

    private void openVideoStream(
            @NonNull HubManager.Hub hub,
            @NonNull SurfaceDecoder decoder
    ) {
        Timber.d("openVideoStream");
        // Logs the stream type from the current frame, which onResume set for the orientation.
        com.ralrotor.app.Analytics.logStreamType(hubFrame.type);

        Timber.d("hubFrame nightmode %s", hubFrame.getNightMode());

        // The stall listener and this fragment are given to the hub, which is how stall callbacks
        // and stopStream reach this instance.
        this.hubVideoStartSubscription = hub.startStream(
                VideoStream.App,
                hubFrame,
                decoder,
                this.onVideoStallListener,
                this
        )
            .first()
            .doOnUnsubscribe(() -> {
                if (resetCalled) {
                    stopPlayback();
                }
                hubVideoStartSubscription = null;
            })
            .subscribe(result -> {
                // Set before the success check, so even a failed start lets stopPlayback send
                // stopStream later.
                didCompleteStreamSetup = true;
                if (!result.isSuccessful()) {
                    if (result.thriftError != null) com.ralrotor.app.Analytics.logThriftError(result.thriftError);
                    Timber.d("startStream got error response %s", result);
                    errorOccurred(result);
                } else {
                    Timber.d("startStream success");
                    streamSuccessful = true;

                    // Records the stream for customer service with the NoError code and the hub's
                    // BLE beacon uuid.
                    int errorCode = com.ralrotor.firemarshal.thrift.generated.common.Error.NoError.getValue();
                    CustomerServiceInfoBuilder.addStream(context, System.currentTimeMillis(), errorCode, hub.bleBeaconUuid);

                    prefsManager.resetErrorCount();
                    // After a successful start the first-frame watch is tagged as startup, which
                    // later begins the video heartbeat, and the WiFi monitor is started so
                    // onHubDisconnected can report a lost hub.
                    requestNotificationOnFirstUsableFrame(
                            hub,
                            Analytics.EVENT_STARTUP
                    );
                    this.wiFiConnectionMonitor.start(hub, this);
                    com.ralrotor.app.Analytics.logProductVersionToEscargot(appContext);

                }
            }, throwable -> {
                Timber.e(throwable, "Failed to connect to hub");
                errorOccurred(throwable);
            });
    }

    private void configureVideoStream(@NonNull HubManager.Hub hub, @NonNull SurfaceDecoder decoder) {
        // Cancels any earlier configure, including a night-mode one, so only the latest configure
        // reply is handled.
        hubConfigureSubscription = RxUtil.safeUnSubscribe(hubConfigureSubscription);

        Timber.d("configureVideoStream");
        // The loading state is posted to the main thread through a scheduler worker rather than
        // set directly here.
        AndroidSchedulers.mainThread().createWorker().schedule(() ->
                videoChrome.setState(VideoChrome.State.LoadingWarm));
        com.ralrotor.app.Analytics.logStreamType(hubFrame.type);

        hubConfigureSubscription = hub.configureStream(
                VideoStream.App,
                hubFrame,
                decoder,
                this.onVideoStallListener,
                this
        )
            .flatMap(result -> {
                didCompleteStreamSetup = true;
                requestNotificationOnFirstUsableFrame(
                        hub,
                        Analytics.EVENT_ROTATION
                );
                firemarshalAnalytics.addVideoTransitionTimelineEvent(
                        Analytics.EventType.ConfigureStreamEnd,
                        Analytics.EVENT_ROTATION
                );

                Timber.d("Configured stream with new frame type result: " + result.toString());
                if (result.isSuccessful()) {
                    streamSuccessful = true;
                } else if (Objects.equals(result.thriftError, com.ralrotor.firemarshal.thrift.generated.common.Error.CameraNotBooted)) {
                    Timber.w("Configure failed with CamerasNotBooted. Issuing start");
                    openVideoStream(hub, decoder);
                    return Observable.empty();
                }
                checkResultForError(result);
                return Observable.just(result);
            })
            .doOnError(throwable -> {
                if (throwable instanceof HubManager.StreamNotStartedException && isResumed()) {
                    Timber.w("Configure failed because stream not started. Issuing start");
                    openVideoStream(hub, decoder);
                } else {
                    errorOccurred(throwable);
                }
            })
            .subscribe(videoResult -> {
                Timber.d("Configured video stream");
            }, throwable -> {
                Timber.w("Failed to configure video stream");
            });
    }

    private void requestNotificationOnFirstUsableFrame(HubManager.Hub hub, @Analytics.ConfigureVideoEvent int event) {
        // Any earlier watch is cancelled so only the latest start or configure waits for its
        // frame.
        unsubscribeFromFirstUsableFrameSub();
        // Waits for a frame matching the current hubFrame's frame info, taking the first one. A
        // timeout after 15 s, or any other error, is reported as NoFrame.
        this.firstUsableFrameSubscription = hub
                .observeFirstUsableFrame(this.hubFrame.createFrameInfo())
                .timeout(TIME_BETWEEN_STREAM_AND_FIRST_FRAME_S, TimeUnit.SECONDS)
                .first()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(frameInfo -> {
                    firemarshalAnalytics.addVideoTransitionTimelineEvent(
                            Analytics.EventType.ReceivedFrame,
                            event
                    );
                    firemarshalAnalytics.setLastState(Analytics.LastVideoState.PlayingVideoState);

                    // The event tag decides the follow-up: startup begins the hub's video
                    // heartbeat, and rotation and night mode close their analytics transitions.
                    switch (event) {
                        case Analytics.EVENT_STARTUP: // stream opened
                            hub.startVideoHeartbeat();
                            break;
                        case Analytics.EVENT_ROTATION: // rotation
                            firemarshalAnalytics.onRotationComplete();
                            break;
                        case Analytics.EVENT_NIGHT_MODE_TOGGLE: // night mode
                            firemarshalAnalytics.onNightModeTransitionComplete();
                            break;
                    }

                    Timber.d("found matching frame info, enable rendering");
                    handleNewVideoConfiguration(event);
                    unsubscribeFromFirstUsableFrameSub();
                }, throwable -> {
                    if (throwable instanceof TimeoutException) {
                        Timber.w("Failed to get frame after %s s", TIME_BETWEEN_STREAM_AND_FIRST_FRAME_S);
                    }
                    errorOccurred(VideoErrorResult.Companion.createWithAppError(VideoErrorResult.ErrorType.NoFrame, null));
                });
    }

    private void unsubscribeFromFirstUsableFrameSub() {
        if (this.firstUsableFrameSubscription != null) {
            this.firstUsableFrameSubscription.unsubscribe();
            this.firstUsableFrameSubscription = null;
        }
    }

    // Used when toggling night mode
    final Observable<Result> configureVideoStream(@NonNull HubManager.Hub hub) {
        Timber.d("configureVideoStream");
        com.ralrotor.app.Analytics.logStreamType(hubFrame.type);
        return hub
                .configureStream(VideoStream.App, hubFrame, null, null, this)
                .flatMap(result -> {
                    firemarshalAnalytics.addVideoTransitionTimelineEvent(
                            Analytics.EventType.ConfigureStreamEnd,
                            Analytics.EVENT_NIGHT_MODE_TOGGLE
                    );
                    // An unsuccessful result is reported here, but the chain still continues and
                    // returns it.
                    checkResultForError(result);

                    Timber.d("Configured stream with new frame type result: " + result.toString());
                    requestNotificationOnFirstUsableFrame(
                            hub,
                            Analytics.EVENT_NIGHT_MODE_TOGGLE
                    );
                    return Observable.just(result);
                })
                .doOnError(this::errorOccurred);
    }

    /**
     * Reports only unsuccessful results and passes them to the Result overload of errorOccurred,
     * which prefers the thrift error.
     */
    private void checkResultForError(Result result) {
        if (!result.isSuccessful()) {
            if (result.thriftError != null) com.ralrotor.app.Analytics.logThriftError(result.thriftError);
            Timber.d("configureVideoStream got error response %s", result);
            errorOccurred(result);
        }
    }

    private void handleNewVideoConfiguration(@Analytics.ConfigureVideoEvent int event) {
        // Once a frame is showing, any pending RSM check is cancelled so a late reply cannot
        // switch the chrome back to LoadingCold.
        isRsmUpSub = RxUtil.safeUnSubscribe(isRsmUpSub);

        // Drawing stays off until the first matching frame, so getSurfaceView returns null and
        // nothing stale is shown before then.
        surfaceView.getRenderer().setDrawingEnabled(true);
        this.startVideoTimer();
        clearVideoStallState();
        // Reapplies the alert flag from proceedWithVideo or a later toggle, undoing the hiding
        // done at startPlayback.
        alertChrome.setAlertDisplayEnabled(alertsEnabled);
        videoChrome.notifyVideoPlaying();
        if (videoActivity != null) videoActivity.onVideoLoaded();
        if (event == Analytics.EVENT_ROTATION) {
            this.firemarshalAnalytics.onRotationAnimationComplete();
        }

        // Show a wifi interference warning for a few seconds whenever wifi scan results arrive.
        wifiScanSubscription = RxUtil.safeUnSubscribe(wifiScanSubscription);
        wifiScanSubscription =
        HubWifiManager.getSharedInstance(getContext().getApplicationContext()).observeScanResults()

                .subscribe(ignored -> {
                    videoChrome.notifyWifiInterferenceState(true);
                    wifiInterferenceFadeoutSubscription = RxUtil.safeUnSubscribe(wifiInterferenceFadeoutSubscription);
                    wifiInterferenceFadeoutSubscription =
                            Observable.timer(WIFI_INTERFERENCE_WARNING_FADEOUT_TIME_S, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(ignored2 -> {
                                        videoChrome.notifyWifiInterferenceState(false);
                                    }
                    );
                }, throwable -> {
                    Timber.e(throwable, "Failed to monitor wifi scan results");
                });
    }


    private void startVideoTimer() {
        // The previous timer is always cancelled, but a new one starts only while attached, so a
        // detached fragment keeps no timer.
        if (this.videoTimeoutSubscription != null) {
            videoTimeoutSubscription.unsubscribe();
        }

        Timber.d("startVideoTimer - start new timer");
        if (this.context != null) {
            // Fires 4.5 s before the auto-off time. Example: an auto-off of 60 s gives 60000 minus
            // 4500, so 55500 ms.
            int videoTimeoutMs = this.prefsManager.getAutoOffTime() * 1000;
            videoTimeoutMs = videoTimeoutMs - 4500;
            this.videoTimeoutSubscription = Observable.timer(videoTimeoutMs, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(time -> {
                        // Expiry does nothing when paused or before setup completes. While the
                        // feedback dialog is open the timer starts again, so the video closes only
                        // after the dialog is dismissed and a full period passes.
                        if (isResumed() && didCompleteStreamSetup) {
                            if (showingFeedbackDialog) { // dont close video if dialog present
                                // resubscribe a timer to try again later (in case user dismisses dialog)
                                startVideoTimer();
                            } else {
                                Timber.d("startVideoTimer - timer expired, stop video and show resume screen");
                                closeStream(true, Analytics.EventType.BackupEventTimedout);
                            }
                        }
                    });
        }
    }

    private void speedThresholdExceeded() {
        // The speed exemption set below lasts for the whole session until a real pause clears it.
        if (ignoreSpeedForSession) {
            Timber.d("Speed threshold reached. Will not stop video for this session");
        } else {
            Timber.d("driver in motion (monzad), stop video and show resume screen. Show error: %s",
                    !didCompleteStreamSetup);
            // A moving speed seen before setup completes is forgiven once for the session and does
            // not close the stream; after setup it closes without fading.
            if (!didCompleteStreamSetup) {
                // If this is the first time seeing moving speeds in this session,
                // ignore it and let the user continue to the video page.
                ignoreSpeedForSession = true;
            } else {
                closeStream(false, Analytics.EventType.SpeedExceededThreshold);
            }
        }
    }

    private void closeStream(boolean shouldFade, Analytics.EventType videoStoppedReason) {
        // The stop reason is recorded before the activity is told, and adjust mode is dropped so
        // the next session starts outside it.
        firemarshalAnalytics.setStoppedVideoReason(videoStoppedReason);
        this.adjustingViews = false;
        if (this.videoActivity != null) videoActivity.onVideoEnded(shouldFade);
    }

    private void adjustFramePanel(@NonNull HubManager.Hub hub, @NonNull HubPanel panelToAdjust) {
        Timber.d("adjustFramePanel vpan %f", panelToAdjust.getVpan());
        // hubFrame and the renderer's cylinder change only after the hub accepts the panel.
        // Adjustments are not saved here; vertical pans save through updateVPanAndSave.
        hub.configurePanel(VideoStream.App, panelToAdjust)
                .subscribe(result -> {
                    Timber.d("Configured adjusted panel with result %s: \n%s", result, panelToAdjust);
                    hubFrame.replacePanel(panelToAdjust);
                    // If cylindrical panel, update the landscape cylinder in the renderer
                    boolean isCylindrical = panelToAdjust.panelInfo.isSetCyl_params();
                    if (isCylindrical && surfaceView != null && surfaceView.getRenderer() != null) {
                        surfaceView.getRenderer().setPlaceholderLandscapeCylinder(panelToAdjust);
                    }
                }, throwable -> {
                    Timber.e(throwable, "PTZ - Failed to configure panel");
                });
    }

    private void animateFramePanel(@NonNull HubManager.Hub hub, @NonNull PanelAnimation panelAnimation) {
        Timber.d("PTZ - animateFramePanel: begin");
        HubPanel panelToAdjust = panelAnimation.panel;
        int duration = panelAnimation.durationMs;
        // The hub animates over the given duration, and only FOV animations are written back into
        // hubFrame after it replies.
        hub.animatePanel(VideoStream.App, panelToAdjust, duration)
                .subscribe(result -> {
                    Timber.d("PTZ - animateFramePanel: type %s, result %s", panelToAdjust.type.toString(), result);
                    if (panelAnimation.persistChange) {
                        hubFrame.replacePanel(panelToAdjust);
                    }
                }, throwable -> {
                    Timber.e(throwable, "PTZ - animateFramePanel: failed");
                });
    }

    private void changeVideoPanel(@NonNull HubManager.Hub hub, @NonNull HubPanel panelToAdjust) {
        Timber.d("changeVideoPanel");
        com.ralrotor.app.Analytics.logStreamType(panelToAdjust.type);
        // Unlike adjustFramePanel, this also refreshes the tilt icons and saves the panel's
        // adjustments after the hub accepts it.
        hub.configurePanel(VideoStream.App, panelToAdjust)
                .subscribe(result -> {
                    Timber.d("Configured new panel with result %s: \n%s", result, panelToAdjust);
                    this.hubFrame.replacePanel(panelToAdjust);
                    this.videoChrome.updateTiltIcons();
                    panelToAdjust.saveUserAdjustments(getContext());
                    // If cylindrical panel, update the landscape cylinder in the renderer
                    boolean isCylindrical = panelToAdjust.panelInfo.isSetCyl_params();
                    if (isCylindrical && surfaceView != null && surfaceView.getRenderer() != null) {
                        surfaceView.getRenderer().setPlaceholderLandscapeCylinder(panelToAdjust);
                    }
                }, throwable -> {
                    Timber.e(throwable, "Failed to configure panel");
                });
    }

    private void setHubFrame(@NonNull HubFrame.Type type, @NonNull Context context, boolean isWideAngle) {
        // The night setting is read from the frame being replaced. Example: after the user turns
        // night mode on, a rotation keeps it on; after a real pause the override is cleared and
        // NightModeKt decides.
        boolean nightModeOn = hubFrame != null && hubFrame.getNightMode();
        hubFrame = HubFrame.createFrameWithUserAdjustmentsAndFOV(type, context, isWideAngle);
        hubFrame.setNightMode(isNightMode(nightModeOn));
    }

    public void resetPanels() {
        // Saved modifications are cleared first, then each user-adjustable panel is rebuilt
        // without them and sent to the hub one by one.
        if (hubFrame.hasUserAdjustablePanel()) { // only reset if the frame has an adjustable panel

            hubManager.getPrimaryHub()
                .subscribe(hub -> {
                    HubFrame.clearModifications(getContext(), this.hubFrame); // clear previously adjusted panels
                    for (HubPanel preAdjustedHubPanel : this.hubFrame.hubPanels) {
                        if (preAdjustedHubPanel.isUserAdjustable) {
                            HubPanel cleanedHubPanel = HubFrame.createPanel(preAdjustedHubPanel.type, getContext(), false);
                            Timber.d("PTZ - reset panel " + preAdjustedHubPanel.type.toString());
                            changeVideoPanel(hub, cleanedHubPanel);
                        }
                    }
                });
        }
    }

    @Override
    public void onPanRequested(@RalroTorGLSurfaceView.Pan int direction) {
        // Any pan gesture counts as activity for the auto-off timer, even when it is then ignored
        // because adjust mode is on or no panel is adjustable.
        this.startVideoTimer();
        if (this.hubFrame.hasUserAdjustablePanel() && !adjustingViews) {

            HubPanel adjustablePanel = this.hubFrame.getUserAdjustablePanel();
            double newHpanAngle = 0;
            double newVpanAngle = 0;

            // Left and right swing to fixed angles of minus and plus 42.5 degrees horizontally,
            // tilted down 10 degrees, and widen the matching alert overlay. Center restores 0
            // horizontally and the saved vertical angle. Any other value pans to 0 and 0 and
            // leaves the overlays alone.
            switch(direction) {
                case RalroTorGLSurfaceView.PAN_LEFT: // left
                    Timber.d("PTZ - Pan Left");
                    newHpanAngle = -42.5;
                    newVpanAngle = -10;
                    alertChrome.expandLeftOverlay();
                    alertChrome.shrinkRightOverlay();
                    break;
                case RalroTorGLSurfaceView.PAN_CENTER: // center
                    HubPanel savedPanel = adjustablePanel.deepCopy();
                    // The saved vertical angle is read from a copy so the frame's live panel is
                    // not changed before panToAngle sets it.
                    savedPanel.applySavedUserAdjustments(appContext);
                    Timber.d("PTZ - Pan Center (saved angle " + Math.toDegrees(savedPanel.getVpan()) + ")");
                    newHpanAngle = 0;
                    newVpanAngle = Math.toDegrees(savedPanel.getVpan());
                    alertChrome.shrinkLeftOverlay();
                    alertChrome.shrinkRightOverlay();
                    break;
                case RalroTorGLSurfaceView.PAN_RIGHT: // right
                    Timber.d("PTZ - Pan Right");
                    newHpanAngle = 42.5;
                    newVpanAngle = -10;
                    alertChrome.shrinkLeftOverlay();
                    alertChrome.expandRightOverlay();
                    break;
            }

            Timber.d("PTZ - new hpan: " + newHpanAngle + ", new vpan: " + newVpanAngle);
            // animate the tilt
            panToAngle(adjustablePanel, newHpanAngle, newVpanAngle);
        }
    }

    private boolean isLandscape() {
        return (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * A thrift error takes priority over a throwable when both are present.
     */
    private void errorOccurred(Result result) {
        VideoErrorResult videoError;
        if (result.thriftError != null) {
            videoError = VideoErrorResult.Companion.createWithThriftError(result.thriftError);
        } else {
            videoError = VideoErrorResult.Companion.createWithThrowable(result.throwable);
        }
        errorOccurred(videoError);
    }

    private void errorOccurred(Throwable throwable) {
        errorOccurred(VideoErrorResult.Companion.createWithThrowable(throwable));
    }

    /**
     * Every error path ends here, and errors after the fragment leaves the resumed state are
     * dropped rather than sent to the activity.
     */
    private void errorOccurred(VideoErrorResult error) {
        if (isResumed()) {
            Timber.w("Error occurred %s", error);
            if (videoActivity != null) videoActivity.onVideoFailed(error);
        }
    }

    @Override
    public void onNightModeToggled(VideoChrome videoChrome, boolean enabled) {
        this.startVideoTimer();
        firemarshalAnalytics.addVideoTransitionTimelineEvent(
                Analytics.EventType.NightModeVideoTransitionEnter,
                Analytics.EVENT_NIGHT_MODE_TOGGLE
        );
        firemarshalAnalytics.setLastState(Analytics.LastVideoState.NightModeTransitionVideoState);

        // The override makes rotations keep this choice. The frame is changed before the hub
        // confirms so the configure request carries the new setting.
        nightModeOverride = true;
        hubFrame.setNightMode(enabled);


        hubConfigureSubscription = RxUtil.safeUnSubscribe(hubConfigureSubscription);
        // Replaces any pending configure, including a rotation one, so only the latest night-mode
        // request is handled.
        hubConfigureSubscription =
        hubManager.getPrimaryHub()
                .flatMap(hub -> configureVideoStream(hub))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.isSuccessful()) {
                        Timber.d("Issued configureStream for NightMode toggled to %b", enabled);
                        // The preference is saved only after the hub confirms.
                        prefsManager.setNightMode(enabled);
                        videoChrome.notifyNightModeSet(true);
                    } else {
                        // RxJava routes an exception thrown in onNext to this subscriber's error
                        // handler, so an unsuccessful result goes down the same rollback path as a
                        // failure.
                        throw Exceptions.propagate(new Throwable("configureVideoStream returned unsuccessful result"));

                    }
                }, throwable -> {
                    videoChrome.notifyNightModeSet(false);
                    // The rollback flips the frame's current flag rather than restoring a saved
                    // value, so it undoes the change made above.
                    boolean newNightModeState = !hubFrame.getNightMode();
                    hubFrame.setNightMode(newNightModeState);
                    Util.debugToast(getContext(), "Failed to set night mode from button", false);
                });
    }

    @Override
    public void onSettingsClicked(VideoChrome videoChrome) {
        if (videoActivity != null) videoActivity.onSettingsClicked();
    }

    @Override
    public void onViewAngleToggled(VideoChrome videoChrome, boolean enabled) {
        this.startVideoTimer();
        if (hubFrame.hasUserAdjustablePanel()) {
            HubPanel adjustablePanel = this.hubFrame.getUserAdjustablePanel();
            if (isLandscape()) {
                // The enabled state picks the alternate or wide panel type: the alternate cylinder
                // in landscape, 110 degrees in portrait.
                adjustFov(adjustablePanel, enabled ? HubPanel.PanelType.LandscapeCylinderAlt : HubPanel.PanelType.LandscapeCylinder);
            } else {
                adjustFov(adjustablePanel, enabled ? HubPanel.PanelType.Portrait110 : HubPanel.PanelType.Portrait90);
            }
        }
    }

    @Override
    public void onAlertsToggled(VideoChrome videoChrome, boolean enabled) {
        this.startVideoTimer();
        // Alerts toggled from the button apply to the session scope, which ending adjust mode and
        // stall recovery later revert to.
        setAlertState(enabled, "session");
        videoChrome.updateAlertButton();
    }

    @Override
    public void onFeedbackClicked(VideoChrome videoChrome) {
        this.startVideoTimer();
        if(this.videoActivity != null)
            videoActivity.gatherAndSubmitFeedback();
    }

    @Override
    public void onAdjustModeToggled(VideoChrome videoChrome, boolean enabled) {
        this.startVideoTimer();
        // Entering adjust mode mutes alerts in the override scope; leaving it reverts to the
        // session scope, so a button choice made before adjusting comes back.
        this.adjustingViews = enabled;
        if (enabled) {
            // disable sounds when adjusting mode is active
            Timber.d("ALERTS - started adjusting, override previous audio settings");
            setAlertState(false, "override");
            videoChrome.setState(VideoChrome.State.Adjusting);
        } else {
            Timber.d("ALERTS - done adjusting, revert to session audio settings");
            revertAlertState("session");
            videoChrome.setState(VideoChrome.State.PlayingWithChrome);
        }
    }

    @Override
    public boolean canPanInDirection(HubPanel.PanDirection direction) {
        // False when the frame has no user-adjustable panel; otherwise the panel decides.
        boolean canPan = false;
        if (this.hubFrame.hasUserAdjustablePanel()) {
            HubPanel adjustablePanel = this.hubFrame.getUserAdjustablePanel();
            canPan = adjustablePanel.canPanInDirection(direction);
        }
        return canPan;
    }

    @Override
    public boolean onTiltAdjustClicked(VideoChrome videoChrome, HubPanel.PanDirection direction) {
        // Restarts the timer before panning; returns the panInDirection limit result, or false
        // when no panel is adjustable.
        boolean result = false;
        startVideoTimer();
        if (this.hubFrame.hasUserAdjustablePanel()) {
            HubPanel adjustablePanel = this.hubFrame.getUserAdjustablePanel();
            Timber.d("Max up angle %f with fov %f, can pan %s? %b", Math.toDegrees(adjustablePanel.getVpan()),
                    Math.toDegrees(adjustablePanel.getVfov()), direction.toString(), adjustablePanel.canPanInDirection(direction));

            result = panInDirection(adjustablePanel, direction);
        }
        return result;
    }

    @Override
    public void onTiltReset(VideoChrome videoChrome) {
        startVideoTimer();
        resetPanels();
    }

    @Override
    public boolean onVideoViewClicked() {
        startVideoTimer();
        if (this.videoActivity == null) return false;
        boolean handled = this.videoActivity.hideBatteryAlert();
        Timber.d("Video view click handled %b", handled);
        return handled;

    }

    @Override
    public void onVideoViewDoubleClicked() {
        closeStream(false, Analytics.EventType.DoubleTap);
    }

    @Override
    public void onVideoViewTripleTwoFingerClicked() {
        this.surfaceView.getRenderer().headBackToTheFuture();
    }

    @Override
    public void onWifiInterferenceWarningClicked() {
        // The warning is hidden before the dialog opens; the next scan result shows it again.
        videoChrome.notifyWifiInterferenceState(false);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.wifi_interference_dialog_title)
                .setMessage(R.string.wifi_interference_dialog_msg)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onHubDisconnected(@NonNull HubManager.Hub hub) {
        Timber.d("onHubDisconnected");
        // A lost hub is reported as the same WiFi-not-found reason that isWifiNotFoundException
        // checks for.
        errorOccurred(new HubWifiManager.WifiException("targetWifiNotFound"));
    }

    /**
     * Given to every start and configure. Deep stalls force alerts on in the override scope and
     * mark inDeepStall, so clearVideoStallState can revert them when the stall ends. The context
     * checks skip work after detach.
     */
    private final VideoStallMonitor.OnVideoStallListener onVideoStallListener = new VideoStallMonitor.OnVideoStallListener() {
        @Override
        public void onStallStart(VideoStallMonitor stallMonitor) {
            Timber.d("onStallStart");
            if (videoActivity != null) videoActivity.onVideoStallStarted();
        }
        @Override
        public void onDeepStallStart(VideoStallMonitor stallMonitor) {
            Timber.d("onDeepStallStart");
            if (context == null) return;
            inDeepStall = true;
            if (videoActivity != null) videoActivity.onDeepVideoStallStarted();
            setAlertState(true, "override");
            Timber.d("ANALYTICS - logged stream stalled");
            prefsManager.setLastStreamInfo("stream_stall");
        }

        @Override
        public void onStallEnd(VideoStallMonitor stallMonitor) {
            Timber.d("onStallEnd");
            if (context != null) {
                clearVideoStallState();
            }
        }
    };

    /**
     * The manager keeps the state per scope; this file uses the "session", "override" and
     * "preference" scopes.
     */
    private void setAlertState(boolean newState, String scope) {
        alertsManager.setAlertState(newState, scope);
        toggleAlerts(newState);
    }

    /**
     * After reverting a scope, the chrome follows whatever state the manager now reports rather
     * than a value passed in.
     */
    private void revertAlertState(String scope) {
        alertsManager.revertAlertState(scope);
        toggleAlerts(alertsManager.areAlertsEnabled());
    }

    public boolean areAlertsEnabled() {
        return alertsManager.areAlertsEnabled();
    }

    /**
     * Always tells the activity the stall ended, but reverts alerts only after a deep stall, so a
     * short stall leaves the user's choice alone.
     */
    private void clearVideoStallState() {
        if (videoActivity != null) videoActivity.onVideoStallEnded();
        if (inDeepStall) {
            revertAlertState("session");
            inDeepStall = false;
        }
    }

    /**
     * Example: with the override set and a previous frame in night mode, the result is true
     * whatever NightModeKt reports.
     */
    private boolean isNightMode(boolean prevNightModeState) {
        return nightModeOverride ? prevNightModeState : NightModeKt.shouldUseNightMode(appContext);
    }

    private void wakeRsm(HubManager.Hub hub) {
        DeveloperPreferenceManager dpm = DeveloperPreferenceManager.getInstance(appContext);
        // The BLE wake is sent only when the developer setting enables it; its result is only
        // logged.
        if (dpm.getWakeRsmOverBle()) {
            hub.bleHola().subscribe(
                    success -> Timber.d("Successfully sent hola"),
                    throwable -> Timber.w("Failed to send hola %s", throwable.getMessage())
            );
        }
    }

    public FeedbackData getFeedbackData() {
        // The dialog callbacks set showingFeedbackDialog, which the auto-off timer checks before
        // closing the video.
        return new FeedbackData(null, hubFrame) {
            @Override
            public void onShow() {
                showingFeedbackDialog = true;
            }

            @Override
            public void onDismissed() {
                showingFeedbackDialog = false;
            }
        };
    }

    public RalroTorGLSurfaceView getSurfaceView() {
        // Returns the view only once the renderer is drawing, which first happens in
        // handleNewVideoConfiguration.
        return (surfaceView != null && surfaceView.getRenderer() != null &&
                surfaceView.getRenderer().isDrawingEnabled() ? surfaceView : null);
    }

    private boolean isWifiNotFoundException(Throwable throwable) {
        // Matches only a WifiException whose reason is "targetWifiNotFound"; any other throwable
        // gives false.
        if (throwable instanceof HubWifiManager.WifiException) {
            return Objects.equals(((HubWifiManager.WifiException) throwable).getWifiExceptionReason
                    (), "targetWifiNotFound");
        }
        return false;
    }
}
