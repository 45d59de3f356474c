/*
 * Runs the guidelines settings screen, with an on/off switch, a smart-guidelines switch and
 * measurement rows whose layout depends on whether a measurement time is saved in preferences.
 * onViewCreated binds the views and click handlers, and onStart reloads both switches from
 * PreferencesManager and enables or greys out the dependent rows. onStart also subscribes to
 * GuidelinesUtil.pullGuidelinesAndSave, which refreshes the rows when it reports an update and
 * shows an error when it fails; onStop cancels that subscription. A saved time of zero means no
 * measurement exists, so turning the switch on routes into setup instead of saving the preference.
 * Rotation is allowed while started and locked back to portrait on stop.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.GuidelinesUtil;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.firemarshal.Analytics;
import com.ralrotor.firemarshal.RxUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Displays the guidelines settings. We also allow the user to calibrate their guidelines
 * from this view.
 */

public class GuidelinesSettingsFragment extends AbstractGuidelinesFragment {

    /**
     * Pattern gives two-digit month/day/year followed by 12-hour time with an AM/PM marker; the
     * instance is static, so every instance of this fragment shares it.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);

    static {
        // Runs once at class load, so the zone is the device default at that moment; a later zone
        // change is not picked up while the class stays loaded.
        DATE_FORMAT.setTimeZone(TimeZone.getDefault());
    }

    private SwitchCompat enabledSwitch;
    private ViewGroup slot1;
    private ViewGroup slot2;
    private TextView slot1Text;
    private TextView slot1Date;
    private PreferencesManager prefManager;
    private SwitchCompat smartGuidelinesSwitch;
    private ViewGroup smartGuidelines;
    /**
     * Kept so onStop can cancel the pull started in onStart.
     */
    private Subscription pullGuidelinesSub;
    private ViewGroup alignmentSeparator;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guidelines_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        prefManager = PreferencesManager.getInstance(getContext());

        View enabled = view.findViewById(R.id.gl_enabled);
        enabledSwitch = view.findViewById(R.id.gl_enabled_switch);
        slot1 = view.findViewById(R.id.gl_slot_1);
        slot1Text = view.findViewById(R.id.gl_slot_1_text);
        slot1Date = view.findViewById(R.id.gl_slot_1_date);
        slot2 = view.findViewById(R.id.gl_slot_2);
        smartGuidelines = view.findViewById(R.id.smart_guidelines);
        smartGuidelinesSwitch = view.findViewById(R.id.smart_guidelines_switch);
        alignmentSeparator = view.findViewById(R.id.alignment_separator);

        // Fills the rows from saved preferences right away, before the pull in onStart has any
        // result.
        updateLastMeasurementUi();

        enabled.setOnClickListener(v -> {
            // Turning on with no saved measurement flips the switch but writes no preference here;
            // the host activity's setEnabledIfSetupComplete and the next fragment handle it.
            // Turning off, or turning on once measured, persists the change below.
            if (!enabledSwitch.isChecked() && !areGuidelinesSetup()) {
                enabledSwitch.toggle();

                if (guidelinesSettingsActivity != null) {
                    guidelinesSettingsActivity.setEnabledIfSetupComplete();
                }

                moveToNextFragment();
            } else {
                // Toggle first so isChecked already holds the new value used for the preference,
                // analytics and row enabling.
                enabledSwitch.toggle();
                Timber.d("guidelines - guidelines enabled: " + enabledSwitch.isChecked());
                prefManager.setGuidelinesEnabled(enabledSwitch.isChecked());
                Analytics.logGuidelinesEnabledEvent(enabledSwitch.isChecked());
                enableGuidelinesSetup(enabledSwitch.isChecked());
            }
        });

        smartGuidelines.setOnClickListener(v -> {
            // Logs the state before the toggle on the next line, so the logged value is the
            // opposite of what gets saved.
            Timber.d("guidelines - smart guidelines enabled: " + smartGuidelinesSwitch.isChecked());
            smartGuidelinesSwitch.toggle();
            prefManager.setGuidelinesDynamicDepthEnabled(smartGuidelinesSwitch.isChecked());
            Analytics.logSmartGuidelinesEnabledEvent(smartGuidelinesSwitch.isChecked());
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so the switches and rows match preferences each time the screen
        // returns to the foreground.
        boolean guidelinesEnabled = prefManager.areGuidelinesEnabled();
        enabledSwitch.setChecked(guidelinesEnabled);
        smartGuidelinesSwitch.setChecked(prefManager.areGuidelinesDynamicDepthEnabled());
        enableGuidelinesSetup(guidelinesEnabled);

        pullGuidelinesSub =
            GuidelinesUtil.pullGuidelinesAndSave(getContext())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    updated -> {
                        // A false result leaves the rows as they are.
                        if (updated) {
                            updateLastMeasurementUi();
                        }
                    },
                    err -> {
                        Timber.d("guidelines - no hub found, can't continue with measurements");
                        // Any error, whatever its cause, replaces slot 1 with the measure-error
                        // text and hides slot 2.
                        setRearVisionNotFoundUi();
                    });

        // Allow screen to rotate while on this screen
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels the pull so its callbacks no longer update this fragment's views once it has
        // stopped.
        pullGuidelinesSub = RxUtil.safeUnSubscribe(pullGuidelinesSub);

        // During a configuration change such as rotation the activity is being recreated, so
        // forcing portrait then would undo the rotation the user just made.
        if (activity != null && !activity.isChangingConfigurations()) {
            // lock screen back to portrait after it's been stopped... we only want to allow
            // this screen to be unlocked
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.guidelines);
    }

    @Override
    public @GuidelineState String getCurrentState() {
        return "settings";
    }

    /**
     * Leaves any click listener already set on slot 1 in place.
     */
    private void setRearVisionNotFoundUi() {
        slot1.setVisibility(View.VISIBLE);
        slot1Text.setText(getString(R.string.gl_measure_error));
        slot1Date.setVisibility(View.INVISIBLE);
        slot2.setVisibility(View.GONE);
    }

    /**
     * Only direct children are toggled, not deeper descendants; the alignment separator's children
     * are toggled but the separator itself is not.
     */
    private void enableGuidelinesSetup(boolean enable) {
        for (int i = 0; i < smartGuidelines.getChildCount(); i++) {
            View view = smartGuidelines.getChildAt(i);
            view.setEnabled(enable);
        }
        smartGuidelines.setEnabled(enable);

        for (int i = 0; i < slot1.getChildCount(); i++) {
            View view = slot1.getChildAt(i);
            view.setEnabled(enable);
        }
        slot1.setEnabled(enable);

        for (int i = 0; i < slot2.getChildCount(); i++) {
            View view = slot2.getChildAt(i);
            view.setEnabled(enable);
        }
        slot2.setEnabled(enable);

        for (int i = 0; i < alignmentSeparator.getChildCount(); i++) {
            View view = alignmentSeparator.getChildAt(i);
            view.setEnabled(enable);
        }
    }

    /**
     * With no saved time, slot 1 becomes the tappable "measure" entry and slot 2 is hidden;
     * otherwise slot 1 shows the saved time and slot 2 is the tappable entry. A listener set on
     * slot 1 in the first case is not removed in the second.
     */
    private void updateLastMeasurementUi() {
        long time = prefManager.getGuidelinesDate();

        if (!areGuidelinesSetup()) {
            Timber.d("guidelines - no saved measurements");
            slot1.setVisibility(View.VISIBLE);
            slot1.setOnClickListener(v -> moveToNextFragment());
            slot1Text.setText(getString(R.string.gl_measure));
            slot1Date.setVisibility(View.INVISIBLE);
            slot2.setVisibility(View.GONE);
        } else {
            Timber.d("guidelines - found saved measurements");
            slot1.setVisibility(View.VISIBLE);
            slot1Text.setText(getString(R.string.gl_measurements));
            slot1Date.setVisibility(View.VISIBLE);
            // DateFormat.format(Object) receives the long boxed as a Long and reads it as
            // milliseconds since the epoch.
            slot1Date.setText(DATE_FORMAT.format(time));
            slot2.setVisibility(View.VISIBLE);
            slot2.setOnClickListener(v -> moveToNextFragment());
        }
    }

    /**
     * A zero date is the marker for "never measured"; any other value, even a small one, counts as
     * set up.
     */
    private boolean areGuidelinesSetup() {
        return prefManager.getGuidelinesDate() != 0;
    }
}
