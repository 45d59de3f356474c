/*
 * Base for fragments whose host activity must implement OnFragmentInteractionListener. onAttach
 * stores the host as the listener and throws RuntimeException for any other host, and onDetach
 * clears it again. onViewCreated sets up the header so only the back button shows, and a click on
 * it is forwarded to the activity's back handling.
 */
package com.ralrotor.app.ui.fragment.ble_error;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;

public abstract class AbstractBleErrorFragment extends Fragment {

    public static final String EXTRA_DETECTED_SSID = "detected-ssid";
    /**
     * Package-visible so subclasses can report to the host; it is null before attach and after
     * detach, so check it before use.
     */
    OnFragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AbstractResetPasswordFragment.OnFragmentInteractionListener");
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclass layouts must contain all three header views; a null from findViewById here
        // would throw on the visibility calls below.
        View backButton = view.findViewById(R.id.backButton);
        View closeButtonText = view.findViewById(R.id.right_button_tv);
        ImageView closeButton = (ImageView) view.findViewById(R.id.right_button_iv);
        backButton.setVisibility(View.VISIBLE);
        closeButtonText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity is null once detached, so a late click does nothing.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {
        void onNext();

        void onSuccess();
    }
}
