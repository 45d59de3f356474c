/*
 * Lets a developer edit two stored overlay opacities, one for stalled video and one for deeply
 * stalled video. Once the view exists it gets the shared DeveloperPreferenceManager and fills each
 * text field with its current value. On the keyboard's Done action it checks the text against
 * stallRegex, then either saves the parsed float or shows a toast and saves the default.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.DeveloperPreferenceManager;

import timber.log.Timber;

public class VideoStallPreferenceFragment extends AbstractSettingsFragment {
    private DeveloperPreferenceManager devPrefManager;
    /**
     * Whole-string pattern for String.matches: it accepts "0", "1", "0." followed by any digits,
     * or "1." followed only by zeros. For example "0.35" and "1.00" pass, while "1.5", ".5" and
     * "-0.2" fail.
     */
    String stallRegex = "[0]|[1]|[0][.]{1}[0-9]*|[1][.]{1}[0]*";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_stall_preference, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context appContext = getContext().getApplicationContext();
        devPrefManager = DeveloperPreferenceManager.getInstance(appContext);
        final EditText stallText = view.findViewById(R.id.stall_opacity_text);
        // Float.toString turns a stored 1 into "1.0", which still matches stallRegex, so pressing
        // Done without editing keeps the value.
        stallText.setText(Float.toString(devPrefManager.getStalledVideoOverlayOpacity()));
        stallText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    // Input that fails the pattern does not keep the earlier value: it shows a
                    // toast and writes the default opacity instead.
                    if (v.getText().toString().matches(stallRegex)) { //only allow 0 - 1
                        devPrefManager.setStalledVideoOverlayOpacity(Float.parseFloat(v.getText().toString()));
                    } else {
                        Util.debugToast(appContext, "Enter between 0.0 - 1.0", true);
                        devPrefManager.setStalledVideoOverlayOpacity(devPrefManager.getStalledVideoOverlayOpacityDefault());
                    }
                } catch (NumberFormatException nfe) {
                    Timber.e(nfe, "Invalid entry: " + v.getText().toString());
                }
            }
            // Returning false leaves the Done action unconsumed, so the editor's default handling
            // still runs.
            return false;
        });

        final EditText deepStallText = view.findViewById(R.id.deep_stall_opacity_text);
        deepStallText.setText(Float.toString(devPrefManager.getDeepStalledVideoOverlayOpacity()));
        // Same checks as the first field, but this one reads and writes the deep-stall opacity.
        deepStallText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                try {
                    if (v.getText().toString().matches(stallRegex)) { //only allow 0 - 1
                        devPrefManager.setDeepStalledVideoOverlayOpacity(Float.parseFloat(v.getText().toString()));
                    } else {
                        Util.debugToast(appContext, "Enter between 0.0 - 1.0", true);
                        devPrefManager.setDeepStalledVideoOverlayOpacity(devPrefManager.getDeepStalledVideoOverlayOpacityDefault());
                    }
                } catch (NumberFormatException nfe) {
                    Timber.e(nfe, "Invalid entry: " + v.getText().toString());
                }
            }

            return false;
        });
    }

    @Override
    public String getSettingsTitle() {
        return getResources().getString(R.string.video_stall_settings);
    }
}
