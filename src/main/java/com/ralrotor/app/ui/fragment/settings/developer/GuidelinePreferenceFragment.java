package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;

import rx.functions.Action1;

import timber.log.Timber;

/**
 * Developer screen for the guideline shape, in feet: the width between the two lines, how far they
 * reach behind the car (depth), their thickness and the gap before they start (padding). A value
 * is saved when Done is pressed; the video picks it up the next time its view is created.
 */
public class GuidelinePreferenceFragment extends AbstractSettingsFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guideline_preference, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context appContext = getContext().getApplicationContext();
        PreferencesManager pm = PreferencesManager.getInstance(appContext);

        bindField(view, R.id.gl_width_text, pm.getGuidelinesWidth(), pm::setGuidelinesWidth, appContext);
        bindField(view, R.id.gl_depth_text, pm.getGuidelinesDepth(), pm::setGuidelinesDepth, appContext);
        bindField(view, R.id.gl_thickness_text, pm.getGuidelinesThickness(), pm::setGuidelinesThickness, appContext);
        bindField(view, R.id.gl_padding_text, pm.getGuidelinesPadding(), pm::setGuidelinesPadding, appContext);
    }

    /**
     * Shows the stored value and saves the typed one on Done. Only positive numbers are saved;
     * anything else is refused with a toast and the stored value stays.
     */
    private void bindField(View root, @IdRes int id, float value, Action1<Float> setter, Context appContext) {
        EditText editText = (EditText) root.findViewById(id);
        editText.setText(Float.toString(value));
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    float newValue = Float.parseFloat(v.getText().toString());
                    if (newValue > 0) {
                        setter.call(newValue);
                    } else {
                        Util.debugToast(appContext, "Enter a value above 0", true);
                    }
                } catch (NumberFormatException nfe) {
                    Timber.e(nfe, "Invalid entry: " + v.getText().toString());
                    Util.debugToast(appContext, "Enter a number", true);
                }
            }
            // Not consumed, so Done still closes the keyboard.
            return false;
        });
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.guidelines);
    }
}
