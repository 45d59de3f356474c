/*
 * Base for the settings screens: onViewCreated fills the title from getSettingsTitle and wires the
 * back and close buttons. The activity field is set in onAttach and cleared in onDetach, and both
 * button actions do nothing while it is null.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity;

public abstract class AbstractSettingsFragment extends Fragment {

    public Activity activity;
    private TextView settingsTitleView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    public abstract String getSettingsTitle();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settingsTitleView = (TextView) view.findViewById(R.id.settingsTitle);
        // Every subclass layout must contain settingsTitle, backButton and closeButton, because
        // these lookups are used without null checks.
        settingsTitleView.setText(getSettingsTitle());
        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> onBackArrowPressed());

        ImageView closeButton = (ImageView) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> closeSettings());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public void closeSettings() {
        if (activity != null) {
            // The CLOSE_SETTINGS result is set before finishing so that it reaches the activity
            // that started this one.
            activity.setResult(SettingsPreferenceActivity.CLOSE_SETTINGS, new Intent());
            activity.finish();
        }
    }

    public void onBackArrowPressed() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Works only after onViewCreated, which is where settingsTitleView is assigned.
     */
    protected void setTitle(String text) {
        settingsTitleView.setText(text);
    }

    /**
     * Returns false by default; subclasses can override it to return true.
     */
    public boolean onBackPressed() {
        return false;
    }
}
