/*
 * Shows the first intro screen, with a heading, text, a video area and a Next button.
 * onViewCreated caches the animated views and wires Next to advance the intro. The entrance
 * animation later uses those cached views.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;

/**
 * Shows introduction welcome fragment for the first time
 */

@SuppressWarnings({"FieldCanBeLocal", "PointlessBooleanExpression"})
public class WelcomeFragment extends AbstractIntroFragment {

    // Cached in onViewCreated for onPerformEntranceAnimation, so the animation must run after the
    // view has been created.
    private View heading;
    private View content;
    private View contentVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        heading = view.findViewById(R.id.heading);
        content = view.findViewById(R.id.content);
        contentVideo = view.findViewById(R.id.content_video);

        // Advances only when the activity implements OnFragmentInteractionListener; otherwise a
        // click does nothing.
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (activity instanceof AbstractIntroFragment.OnFragmentInteractionListener) {
                ((AbstractIntroFragment.OnFragmentInteractionListener) activity).goToNextDisplay();
            }
        });
    }

    @Override
    public void onPerformEntranceAnimation() {
        final NextButtonView nextButtonView = (NextButtonView) getView().findViewById(R.id.btn_next);

        // The views are passed in order with the values 500, 600 and 700.
        ViewUtils.bounceInViewsFromBottom(
                new ViewUtils.BounceView(heading, 500),
                new ViewUtils.BounceView(content, 600),
                new ViewUtils.BounceView(contentVideo, 700)
        );

        startNextButtonEnterAnimation(nextButtonView);
    }

    @Override
    public int getDisplayState() {
        return STATE_WELCOME;
    }

    @Nullable
    @Override
    public String getMovieAsset() {
        // Uses the same welcome video asset as NewCameraFragment.
        return "mp4/welcome_video.mp4";
    }

}
