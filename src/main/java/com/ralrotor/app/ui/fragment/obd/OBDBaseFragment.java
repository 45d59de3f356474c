/*
 * Base for screens that each report a display state and a title. On attach it requires the host to
 * implement the listener and keeps the host activity. On view creation it fills the shared header
 * title and wires the back and close buttons. It cancels the screen's subscription when the view
 * is destroyed and drops both host references on detach.
 */
package com.ralrotor.app.ui.fragment.obd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import rx.Subscription;

public abstract class OBDBaseFragment extends Fragment {

    /**
     * Argument keys under which subclasses store and read the chosen make, model and year.
     */
    public static final String
            MAKE_KEY = "MAKE_SELECTION",
            MODEL_KEY = "MODEL_SELECTION",
            YEAR_KEY = "YEAR_SELECTION";

    public static final int STATE_MAKE = 0;
    public static final int STATE_MODEL = 1;
    public static final int STATE_YEAR = 2;
    public static final int STATE_FOUND = 3;

    /**
     * Source retention lets lint limit getDisplayState results to the four constants above, while
     * nothing about the annotation is kept in the compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_MAKE,STATE_MODEL,STATE_YEAR,STATE_FOUND})
    public @interface DisplayState {}

    private Activity activity;

    /**
     * Package-private so subclasses in this package can reach it; non-null only between onAttach
     * and onDetach.
     */
    OnFragmentInteractionListener listener;
    // The screen's list query, cancelled with its view.
    Subscription subscription;

    public interface OnFragmentInteractionListener {
        void onMakeChosen(String make);
        void onModelChosen(String model);
        void onYearChosen(String year);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener fails at once, instead of failing later when a
        // choice is reported.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            activity = getActivity();
        }
        else {
            throw new RuntimeException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the views go away stops the query from delivering results into
        // destroyed widgets; nulling it makes a repeated call a no-op.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every subclass layout must contain settingsTitle, backButton and closeButton, or these
        // casts yield null and the calls throw; getTitle runs here, so subclass fields it reads
        // must already be set.
        TextView title = (TextView) view.findViewById(R.id.settingsTitle);
        title.setText(getTitle());

        ImageView backButton = (ImageView) view.findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> onBackPressed());

        ImageView closeButton = (ImageView) view.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {
                // getActivity returns null once the fragment is detached, so a late click does
                // nothing.
                Activity hostActivity = getActivity();
                if (hostActivity != null) {
                    hostActivity.finish();
                }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        activity = null;
    }

    /**
     * Forwards to the host's back handling; after onDetach the stored activity is null and this
     * does nothing.
     */
    public void onBackPressed() {
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    abstract @DisplayState public int getDisplayState();
    abstract public String getTitle();
}
