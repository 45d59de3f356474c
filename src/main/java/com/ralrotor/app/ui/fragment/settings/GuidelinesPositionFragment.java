/*
 * Runs the guideline position step: three buttons pick center, left or right, store the choice on
 * the host activity and advance the flow. Center also stores a horizontal offset of zero, because
 * no distance is measured for it. Left and right store only the position.
 */
package com.ralrotor.app.ui.fragment.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity;

import timber.log.Timber;

public class GuidelinesPositionFragment extends AbstractGuidelinesFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_guidelines_position, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View centerButtonView = view.findViewById(R.id.btn_center);
        centerButtonView.setOnClickListener(v -> {
            Timber.d("guidelines - save current position");

            setOffsetPosition(GuidelinesSettingsActivity.OFFSET_CENTER);
            if (guidelinesSettingsActivity != null) {
                // A centered guideline has no horizontal offset, so zero is saved here.
                guidelinesSettingsActivity.setGuidelinesHOffset(0.0F);
            }

            moveToNextFragment();
        });

        View leftButtonView = view.findViewById(R.id.btn_left);
        leftButtonView.setOnClickListener(v -> {
            Timber.d("guidelines - save current position: left");
            setOffsetPosition(GuidelinesSettingsActivity.OFFSET_LEFT);
            moveToNextFragment();
        });

        View rightButtonView = view.findViewById(R.id.btn_right);
        rightButtonView.setOnClickListener(v -> {
            Timber.d("guidelines - save current position: right");
            setOffsetPosition(GuidelinesSettingsActivity.OFFSET_RIGHT);
            moveToNextFragment();
        });
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.gl_position);
    }

    @Override
    public String getCurrentState() {
        return "position";
    }

    /**
     * Skips saving when no host activity reference is set, but the caller still advances.
     */
    private void setOffsetPosition(@GuidelinesSettingsActivity.OffsetPosition int offsetPos) {
        if (guidelinesSettingsActivity != null) {
            guidelinesSettingsActivity.setGuidelinesHOffsetPosition(offsetPos);
        }
    }
}
