/*
 * Shows the intro screen before guidelines setup and checks that the primary hub answers before
 * letting the user continue. Tapping next records the start time, clears any earlier error, shows
 * loading and pings the hub through HubManager. A true reply advances, while a false reply or any
 * error colors the no-hub sentence with the error color and turns the button into a retry.
 * Advancing waits until at least MIN_TIME_ON_SCREEN_MS has passed since the tap. onStop cancels
 * both the ping and that wait.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * The guidelines settings intro fragment.
 */
public class GuidelinesSettingsIntroFragment extends AbstractGuidelinesFragment {

    /**
     * Both colors are resolved once in onViewCreated and reused each time the error span is
     * recolored.
     */
    private int standardTextColor;
    private int errorTextColor;

    // Make sure people see the loading screen at least this long to make sure it makes sense.
    private static final int MIN_TIME_ON_SCREEN_MS = 1000;

    private TextView setupInfo2;
    private String fullText;
    private NextButtonView nextButtonView;
    private Subscription checkHubConnSub;
    private String noHubErrorText;
    /**
     * Set on every tap; goToNextWithPossibleDelay measures elapsed time from it.
     */
    private long startHubTestTime;
    private Subscription loadingDelaySub;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guidelines_settings_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String info2Text = getString(R.string.guidelines_setup_info_2);
        noHubErrorText = getString(R.string.guidelines_no_hub_error);
        // The error sentence is always in the text; showing or clearing the error only changes the
        // color of that span.
        fullText = info2Text + " " + noHubErrorText;
        standardTextColor = ViewUtils.getColor(getContext(), R.color.primary_color_selector);
        errorTextColor = ViewUtils.getColor(getContext(), R.color.tomato);
        setupInfo2 = view.findViewById(R.id.setup_info_2);
        nextButtonView = view.findViewById(R.id.btn_next);

        setupInfo2.setText(fullText);

        nextButtonView.setOnClickListener(view1 -> {
            startHubTestTime = System.currentTimeMillis();

            // show loading and then try to ping the primary hub
            clearHubConnectionError();
            nextButtonView.setLoading(true);

            // A failure from getPrimaryHub or from pingHub reaches the err handler below, the same
            // as a false reply.
            checkHubConnSub = HubManager.getSharedInstance(getContext())
                .getPrimaryHub()
                .flatMap(HubManager.Hub::pingHub)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(available -> {
                        if (available) {
                            Timber.d("App is connected to hub. Continue to guidelines setup");
                            goToNextWithPossibleDelay();
                        } else {
                            Timber.e("App is not connected. Show error");
                            showHubConnectionError();
                        }
                    },
                    err -> {
                        Timber.e(err, "App is not connected. Show error");
                        showHubConnectionError();
                    });
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resets on each start so an error or retry state from an earlier visit is not shown
        // again.
        clearHubConnectionError();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling both keeps a late ping result or timer tick from advancing after the fragment
        // has stopped.
        checkHubConnSub = RxUtil.safeUnSubscribe(checkHubConnSub);
        loadingDelaySub = RxUtil.safeUnSubscribe(loadingDelaySub);
    }

    @Override
    public String getCurrentState() {
        return "intro";
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.guidelines);
    }

    private void showHubConnectionError() {
        // Recolors only the noHubErrorText portion of fullText, then stops loading and switches
        // the button to its retry look.
        ViewUtils.setSpannableColor(setupInfo2, fullText, noHubErrorText, errorTextColor);
        nextButtonView.setLoading(false);
        nextButtonView.setRetry();
    }

    private void clearHubConnectionError() {
        ViewUtils.setSpannableColor(setupInfo2, fullText, noHubErrorText, standardTextColor);
        nextButtonView.setLoading(false);
        // Mirrors showHubConnectionError with the standard color and the setStar button state.
        nextButtonView.setStar();
    }

    private void goToNextWithPossibleDelay() {
        // Example: a reply after 300 ms leaves 1000 - 300 = 700 ms, so a 700 ms timer runs; a
        // reply after 1200 ms gives -200 and goToNext runs at once.
        long timeSpentMs = System.currentTimeMillis() - startHubTestTime;
        long timeLeftToSpend = MIN_TIME_ON_SCREEN_MS - timeSpentMs;
        if (timeLeftToSpend > 0) {
            // wait out the rest of the minimum time on screen
            loadingDelaySub = Observable.timer(timeLeftToSpend, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> goToNext());
        } else {
            goToNext();
        }
    }

    private void goToNext() {
        // Stops the spinner before moving on, whether reached directly or from the timer.
        nextButtonView.setLoading(false);

        // The host activity may be absent, so the check is skipped then while the fragment still
        // advances.
        if (null != guidelinesSettingsActivity) {
            guidelinesSettingsActivity.setEnabledIfSetupComplete();
        }

        moveToNextFragment();
    }
}
