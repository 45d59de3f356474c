/*
 * Base for the screens of a password reset flow. On attach it requires the host context to
 * implement OnFragmentInteractionListener, and it keeps that listener and the activity until
 * detach so subclasses can report progress through it. When a view is created it hides the back
 * button and right-hand text, and turns the right-hand image into a close button that cancels and
 * finishes the activity. Each subclass supplies its display state and an entrance animation, which
 * onResume runs once per fragment instance.
 */
package com.ralrotor.app.ui.fragment.forgot_password;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import timber.log.Timber;

public abstract class AbstractResetPasswordFragment extends Fragment {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_ENTER_EMAIL, STATE_AWAITING_EMAIL, STATE_ENTER_NEW_PASSWORD})
    public @interface DisplayState {};
    public static final int STATE_ENTER_EMAIL            = 0;
    public static final int STATE_AWAITING_EMAIL         = 1;
    public static final int STATE_ENTER_NEW_PASSWORD     = 2;

    protected abstract void onPerformEntranceAnimation();
    public abstract int getDisplayState();

    OnFragmentInteractionListener listener;
    Activity activity;
    private boolean performedEnterAnimation;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time lets subclasses call listener methods without type checks; a host
        // that does not implement the interface crashes here instead.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
            activity = getActivity();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AbstractResetPasswordFragment.OnFragmentInteractionListener");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View backButton = view.findViewById(R.id.backButton);
        View rightTV = view.findViewById(R.id.right_button_tv);
        ImageView rightIV = (ImageView) view.findViewById(R.id.right_button_iv);

        // Every subclass layout must contain these three views, since a missing one makes
        // findViewById return null and the calls below throw.
        backButton.setVisibility(View.GONE);
        rightTV.setVisibility(View.GONE);
        rightIV.setVisibility(View.VISIBLE);
        rightIV.setImageResource(R.drawable.setting_close_button);
        rightIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Hands the launching intent back with RESULT_CANCELED so the caller sees the
                    // flow was abandoned rather than completed.
                    activity.setResult(Activity.RESULT_CANCELED, activity.getIntent());
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Timber.d("onResume performedEntrance %b", performedEnterAnimation);
        // The flag lives only in the instance and is not saved to a bundle, so later resumes of
        // the same fragment skip the animation but a recreated fragment plays it again.
        if (!performedEnterAnimation) {
            performedEnterAnimation = true;
            onPerformEntranceAnimation();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach the listener is null, so callbacks that arrive late, such as a network
        // response, must check it before use, as goToNext does.
        listener = null;
        activity = null;
    }

    public interface OnFragmentInteractionListener {
        void onEmailInput();
        void onPasswordReset();
    }

}
