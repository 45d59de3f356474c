/*
 * Progress screen for an OTA. onViewCreated reads OTA_TYPE from the arguments and shows either the
 * onboarding message or the progress circle. It then attaches to an OTA that OtaManager reports as
 * already blocking, or starts a new one for non-onboarding types. While started, the fragment is
 * OtaManager's progress listener: it receives progress, completion and errors, and forwards the
 * last two to the host's OnOtaListener. onStart runs after onViewCreated, so it sees the otaType
 * read there.
 */
package com.ralrotor.app.ui.fragment.ota;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.ui.view.CircularProgressView;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.hub.OtaJobStateHelper;
import com.ralrotor.firemarshal.hub.OtaProgressManager;

import java.util.Objects;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OtaFragment extends AbstractOtaFragment implements OtaManager.OtaProgressListener {
    /**
     * Holds the onboarding type until onViewCreated reads OTA_TYPE, and keeps that default when
     * there are no arguments.
     */
    @OtaManager.OtaType
    private int otaType = OtaManager.ONBOARDING_COMPAT_OTA;

    private TextView heading, content;
    private CircularProgressView progressCircle;
    private NextButtonView nextBtn;
    /**
     * Last job-state message shown as a debug toast, so the same state is not toasted again on
     * each progress tick.
     */
    private String lastToastMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ota, container, false);
    }

    public OtaFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.d("onStart: isBlockedOnOta: " + OtaManager.getSharedInstance(
                getContext()).isBlockedOnOta());
        // Re-registers as listener while an OTA is still blocking, after onStop cleared it.
        // Otherwise it moves the host on: to a compatibility check for the onboarding type, or to
        // completion for any other type.
        if (OtaManager.getSharedInstance(getContext()).isBlockedOnOta()) {
            OtaManager.getSharedInstance(getContext()).setOtaProgressListener(this);
        } else {
            if (activity instanceof OnOtaListener) {
                if (otaType == OtaManager.ONBOARDING_COMPAT_OTA) {
                    ((OnOtaListener) activity).onCheckCompatibility();
                } else {
                    ((OnOtaListener) activity).onOtaComplete();
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Clears the listener so OtaManager stops calling into this fragment while it is stopped.
        super.onStop();
        if (activity != null) {
            OtaManager.getSharedInstance(activity.getApplicationContext())
                    .setOtaProgressListener(null);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressCircle = (CircularProgressView) view.findViewById(R.id.progressBar);
        View backBtn = view.findViewById(R.id.backButton);
        if (backBtn != null) {
            backBtn.setVisibility(view.GONE);
        }

        heading = (TextView) view.findViewById(R.id.heading);
        content = (TextView) view.findViewById(R.id.content);

        nextBtn = (NextButtonView) view.findViewById(R.id.btn_next);

        Bundle extras = getArguments();
        // Without arguments nothing is started or watched here, though onStart still runs its own
        // check.
        if (extras == null) {
            return;
        }

        if (activity != null) {
            otaType = extras.getInt("OTA_TYPE", OtaManager.ONBOARDING_COMPAT_OTA);
            Timber.d("onViewCreated otaType: " + otaType);

            // For the onboarding type with no OTA blocking, nothing is started here. The screen
            // shows the loading button and onStart hands control to onCheckCompatibility.
            if (otaType == OtaManager.ONBOARDING_COMPAT_OTA) {
                updateViewsForOnboardingMessage();
            } else {
                updateViewsForOtaProgress();
            }

            if(OtaManager.getSharedInstance(activity.getApplicationContext()).isBlockedOnOta()) {
                Timber.d("OTA is in progress, starting progress watcher");
                startOtaProgressWatcher(otaType);
            } else if (otaType != OtaManager.ONBOARDING_COMPAT_OTA){
                Timber.d("Starting OTA");
                startOta(otaType);
            }
        }
    }

    /**
     * Attaches to an OTA already in progress instead of starting one, and marks it as in progress
     * in OtaProgressManager first.
     */
    private void startOtaProgressWatcher(@OtaManager.OtaType int otaType) {
        if (activity != null) {
            updateViewsForOtaProgress();
            OtaProgressManager.getSharedInstance(activity.getApplicationContext())
                    .setOtaInProgress(true);
            OtaManager.getSharedInstance(activity.getApplicationContext())
                    .startProgressWatcher(otaType, this);
        }
    }

    /**
     * DEV_FORCED_OTA passes the fragment's arguments to startDevOta; every other type goes to
     * startOta with just the type. In both cases this fragment is the listener.
     */
    public void startOta(@OtaManager.OtaType int otaType) {
        if (activity != null) {
            updateViewsForOtaProgress();
            OtaProgressManager.getSharedInstance(activity.getApplicationContext())
                    .setOtaInProgress(true);
            OtaManager otaManager = OtaManager.getSharedInstance(activity.getApplicationContext());
            if (otaType == OtaManager.DEV_FORCED_OTA) {
                otaManager.startDevOta(getArguments(), this);
            } else {
                otaManager.startOta(otaType, this);
            }
        }
    }

    /**
     * Posted to the main-thread worker so the views are changed on the UI thread whichever thread
     * calls it. Shows a loading next button instead of the progress circle.
     */
    private void updateViewsForOnboardingMessage() {
        rx.android.schedulers.AndroidSchedulers.mainThread().createWorker().schedule(
                () -> {
                    heading.setText(R.string.ota_download_head_2);
                    content.setText(R.string.ota_download_content_2);
                    nextBtn.setLoading(true);
                    nextBtn.setVisibility(View.VISIBLE);
                    progressCircle.setVisibility(View.GONE);
                }
        );
    }

    private void updateViewsForOtaProgress() {
        rx.android.schedulers.AndroidSchedulers.mainThread().createWorker().schedule(
                () -> {
                    heading.setText(R.string.ota_download_head_1);
                    content.setText(R.string.ota_download_content_1);
                    nextBtn.setVisibility(View.GONE);
                    progressCircle.setVisibility(View.VISIBLE);
                    // Keeps the screen on while the progress view is attached.
                    progressCircle.getRootView().setKeepScreenOn(true);
                }
        );
    }

    // Callbacks from OtaManager.OtaProgressListener
    @Override
    public void onProgressUpdated(float progress, int jobStateIdx) {
        // The progress value is divided by 100 before it reaches the circle, so 45 becomes 0.45.
        // The job-state index is turned into text through OtaJobStateHelper and toasted only when
        // that text changes.
        rx.android.schedulers.AndroidSchedulers.mainThread().createWorker().schedule(
                () -> {
                    if (activity != null) {
                        Context context = activity.getApplicationContext();
                        progressCircle.setProgress(progress / 100);
                        String message = OtaJobStateHelper.getSharedInstance(context)
                                .getJobStateStringFromIdx(jobStateIdx);

                        if (!Objects.equals(message, lastToastMessage)) {
                            Util.debugToast(context, message, false);
                            lastToastMessage = message;
                        }
                    }
                }
        );
    }

    @Override
    public void onProgressComplete() {
        // Unlike progress updates, completion and errors are not posted to the main thread; they
        // go straight to the host.
        Timber.d("Update complete!");
        if (activity instanceof OnOtaListener) {
            ((OnOtaListener) activity).onOtaComplete();
        }
    }

    @Override
    public void onError(Result result) {
        Timber.d("Got error in OTA: %s. Showing error UI", result.toString());
        if (activity instanceof OnOtaListener) {
            ((OnOtaListener) activity).onOtaError(result);
        }
    }
}
