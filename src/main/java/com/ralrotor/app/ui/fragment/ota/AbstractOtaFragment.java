/*
 * Base for the OTA screens. It keeps a reference to the host activity between onAttach and
 * onDetach, wires a shared back button to the activity's back handling, shows the next button when
 * the layout has one, and runs an entrance animation on the first resume after creation.
 * Subclasses report outcomes through OnOtaListener, which the host activity is expected to
 * implement. Call sites check the activity with instanceof before calling it, so a host that does
 * not implement it gets no callbacks.
 */
package com.ralrotor.app.ui.fragment.ota;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.Result;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class AbstractOtaFragment extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach. Click handlers check it for null
     * because they can fire after detach.
     */
    Activity activity;

    /**
     * Callbacks the subclasses send to the host: retry, back, completion, error with its Result,
     * bundle selection, compatibility check and conclusion.
     */
    abstract public static interface OnOtaListener {
        void onRetry();
        void onOtaComplete();
        void onCheckCompatibility();
        void onOtaError(com.ralrotor.firemarshal.Result result);
        void onOtaBundleSelected(@NonNull Bundle selectedOtaBundle);
        void onConclusion();
        void onBack();
    }

    /**
     * Limits int values annotated with DisplayState to the three STATE_ constants below. Retention
     * is SOURCE, so only lint checks this.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_OTA, STATE_OTA_ERROR, STATE_CONCLUSION})
    public @interface DisplayState {
    }

    public static final int STATE_OTA = 1;
    public static final int STATE_OTA_ERROR = 2;
    public static final int STATE_CONCLUSION = 3;

    /**
     * Set on the first onResume and cleared in onDestroy, so the entrance animation runs once per
     * fragment instance rather than on every resume.
     */
    private boolean performedEnterAnimation;

    @CallSuper
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        performedEnterAnimation = false;
    }

    @CallSuper
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Layouts without a backButton are allowed; the listener is attached only when the view
        // exists.
        ImageView backButton=view.findViewById(R.id.backButton);
        if(backButton!=null) {
            backButton.setOnClickListener(view1 -> {
                if (activity != null) {
                    activity.onBackPressed();
                }
            });
        }

        NextButtonView nextButtonView = (NextButtonView) getView().findViewById(R.id.btn_next);
        if (nextButtonView != null) {
            nextButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates heading and content in from the right only when both views exist, giving content
     * the larger of the two values. Subclasses may override this to change or skip the animation.
     */
    protected void onPerformEntranceAnimation() {
        View heading = getView().findViewById(R.id.heading);
        View content = getView().findViewById(R.id.content);
        if (heading != null && content != null) {
            ViewUtils.bounceInViewsFromRight(
                    new ViewUtils.BounceView(heading, 250),
                    new ViewUtils.BounceView(content, 350)
            );
        }
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        if (!performedEnterAnimation) {
            performedEnterAnimation = true;
            onPerformEntranceAnimation();
        }
    }

    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * @return whether the fragment handled or ignored the back click
     */
    public boolean onBackPressed() {
        return false;
    }
}
