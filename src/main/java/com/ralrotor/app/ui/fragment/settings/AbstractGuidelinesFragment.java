/*
 * Base for the guideline setup steps, which must be hosted by a GuidelinesSettingsActivity;
 * onAttach enforces this and onDetach drops the reference. Each subclass reports its step through
 * getCurrentState, and moveToNextFragment passes that value to the activity. getImmediateTilt
 * reads the primary hub's tilt, and setUpNumberPickers configures a whole-number picker paired
 * with a picker for eighths.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.widget.NumberPicker;

import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.Observable;

import timber.log.Timber;

public abstract class AbstractGuidelinesFragment extends AbstractSettingsFragment {

    protected GuidelinesSettingsActivity guidelinesSettingsActivity;

    public static final String INTRO_FRAGMENT = "intro";
    public static final String HEIGHT_FRAGMENT = "height";
    public static final String POSITION_FRAGMENT = "position";
    public static final String TILT_FRAGMENT = "tilt";
    public static final String OFFSET_FRAGMENT = "offset";
    public static final String SETTINGS_FRAGMENT = "settings";

    static final int ANIMATION_DURATION_MS = 600;

    private static final int MAX_NUMBER_PICKER = 48;
    private static final int MIN_NUMBER_PICKER = 12;

    public @interface GuidelineState {}
    public @GuidelineState abstract String getCurrentState();

    /**
     * Labels for the fraction picker, indexed by its value 0 to 7: 0 shows a blank and 3 shows
     * "3/8".
     */
    static final String[] FRACTION_VALUES = new String[]{" ", "1/8", "1/4", "3/8", "1/2", "5/8", "3/4", "7/8"};

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = getActivity();
        // A host of any other type fails at attach time with IllegalArgumentException, so the
        // activity casts in this class cannot fail.
        if(!(activity instanceof GuidelinesSettingsActivity)) {
            throw new IllegalArgumentException(activity + " must be of instance "
                    + GuidelinesSettingsActivity.class.getSimpleName());
        }
        guidelinesSettingsActivity = (GuidelinesSettingsActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        guidelinesSettingsActivity = null;
    }

    public Observable<Float> getImmediateTilt(){
        HubManager hubManager = HubManager.getSharedInstance(getContext());
        // Maps each emitted primary hub to that hub's tilt angle stream; nothing runs until a
        // caller subscribes.
        return hubManager.getPrimaryHub().flatMap(hub -> {
            Timber.d("guidelines - getting immediate tile");
            return hub.getTiltAngle();
        });
    }

    public void moveToNextFragment() {
        // The reference is null after onDetach, so a call made after detaching does nothing.
        if(guidelinesSettingsActivity != null) {
            guidelinesSettingsActivity.moveToNextFragment(getCurrentState());
        }
    }

    void setUpNumberPickers(NumberPicker numberPickerWhole, NumberPicker numberPickerFraction, int defaultVal) {
        // The range is set before the value, so defaultVal is applied against the 12 to 48 range.
        numberPickerWhole.setMinValue(MIN_NUMBER_PICKER);
        numberPickerWhole.setMaxValue(MAX_NUMBER_PICKER);
        numberPickerWhole.setWrapSelectorWheel(false);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes only by scrolling.
        numberPickerWhole.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPickerWhole.setValue(defaultVal);

        // The fraction picker keeps its default minimum and gets a maximum of 7, one value per
        // label; its current value is not set here.
        numberPickerFraction.setMaxValue(FRACTION_VALUES.length - 1);
        numberPickerFraction.setWrapSelectorWheel(false);
        numberPickerFraction.setDisplayedValues(FRACTION_VALUES);
        numberPickerFraction.setWrapSelectorWheel(false);
        numberPickerFraction.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    }
}
