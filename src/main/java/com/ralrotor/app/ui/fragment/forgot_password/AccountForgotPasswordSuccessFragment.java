/*
 * Last screen of the reset flow: it inflates a fixed success layout, relies on the base class for
 * the close button, and on first resume bounces the heading and content in from the right. It
 * reports STATE_AWAITING_EMAIL as its display state.
 */
package com.ralrotor.app.ui.fragment.forgot_password;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;

public class AccountForgotPasswordSuccessFragment extends AbstractResetPasswordFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_forgot_password_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    protected void onPerformEntranceAnimation() {
        View heading = getView().findViewById(R.id.heading);
        View content = getView().findViewById(R.id.content);

        ViewUtils.bounceInViewsFromRight( new ViewUtils.BounceView(heading,250),
                                          new ViewUtils.BounceView(content, 350));
    }


    @Override
    public int getDisplayState() {
        return STATE_AWAITING_EMAIL;
    }
}
