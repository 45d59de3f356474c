package com.ralrotor.app.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment;

/**
 * Shown while adding another camera when the Bluetooth scan found no camera at all. Try again
 * checks the scan results again, which keep arriving while this screen is up.
 */
public class RearVisionUnavailableFragment extends AbstractIntroFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_camera_unavailable, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            Activity activity = getActivity();
            if (activity instanceof AbstractIntroFragment.OnFragmentInteractionListener) {
                // This screen is popped first so retrying does not stack copies of it. The pop runs
                // after this call, so the activity still reads this screen's display state and
                // decides between the hub list and this screen again.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
                ((AbstractIntroFragment.OnFragmentInteractionListener) activity).goToNextDisplay();
            }
        });
    }

    /**
     * The state of the screen that starts the scan, so the activity treats the retry as a new
     * look at the scan results.
     */
    @Override
    public int getDisplayState() {
        return STATE_WIFI_BT_INFO;
    }
}
