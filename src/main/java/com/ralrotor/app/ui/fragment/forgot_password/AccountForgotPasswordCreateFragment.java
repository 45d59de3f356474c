/*
 * Lets the user set a new password using an auth token from the fragment arguments. onViewCreated
 * reads the token, wires the password field and starts with the next button hidden; each keystroke
 * clears the error and reveals the button once the input passes AccountsClient.validatePassword.
 * Tapping next validates again, shows a loading state and sends token and password through
 * createPassword. Results are observed on the main thread: success calls listener.onPasswordReset,
 * while failure restores the button and shows a message derived from the error. On first resume
 * the heading, field and message bounce in from the bottom.
 */
package com.ralrotor.app.ui.fragment.forgot_password;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.rest.AccountsClient;
import com.ralrotor.app.rest.RetrofitErrorHandler;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;

import retrofit.client.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

public class AccountForgotPasswordCreateFragment extends AbstractResetPasswordFragment {

    private static final String ARG_AUTH_TOKEN = "auto_token";

    private EditText inputPassword;
    private TextView inputError;
    private NextButtonView nextButtonView;

    private String authToken = null;

    /**
     * Storing the token in the arguments bundle keeps it across fragment recreation; a null token
     * passed here makes onViewCreated throw.
     */
    public static AccountForgotPasswordCreateFragment getInstance(String authToken) {
        AccountForgotPasswordCreateFragment fragment = new AccountForgotPasswordCreateFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_AUTH_TOKEN, authToken);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so callers should
     * use getInstance to get the arguments set.
     */
    public AccountForgotPasswordCreateFragment() {}


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_forgot_password_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // argument parsing
        Bundle bundle = getArguments();
        if (bundle != null) {
            authToken = bundle.getString(ARG_AUTH_TOKEN);
        }
        // Covers both a missing arguments bundle and a bundle without the key, failing when the
        // view is built rather than at submit time.
        if (authToken == null) {
            throw new IllegalArgumentException(AccountForgotPasswordCreateFragment.class.getSimpleName() + " requires auth token argument");
        }

        // views
        inputPassword = (EditText) view.findViewById(R.id.input_password);
        inputError = (TextView) view.findViewById(R.id.input_error);
        nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        nextButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any earlier error, including a server message, before the new attempt is
                // judged.
                clearPasswordCreateError();
                Util.closeKeyboard(getActivity());
                //
                // validate input
                //
                if (validatePassword()) {
                    //proceed
                    nextButtonView.setLoading(true);
                    // Loading is switched off only in the error callback; on success the flow
                    // moves on through goToNext instead.
                    submitNewPassword();
                } else {
                    //show error
                    showPasswordCreateError( getString(R.string.account_error_password_length, 6) );
                }
            }
        });

        // mutate() gives this field its own drawable state, so the tint does not spread to other
        // views sharing the same background resource.
        inputPassword.getBackground().mutate().setColorFilter(
                getResources().getColor(R.color.med_grey), PorterDuff.Mode.SRC_ATOP);
        inputPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                clearPasswordCreateError();
                // display submit button when valid password is entered
                if (validatePassword() && nextButtonView.getVisibility() != View.VISIBLE) {
                    nextButtonView.animateVisibility();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        TextView inputMsg = (TextView) view.findViewById(R.id.input_msg);
        // The same value 6 is the format argument of the length error shown on failed validation,
        // so the two should change together.
        String subHeadText = getString(R.string.account_sub_text, 6);
        inputMsg.setText(subHeadText);

        clearPasswordCreateError();
        // Starts hidden; only onTextChanged reveals it after valid input.
        nextButtonView.setVisibility(View.GONE);
    }

    @Override
    protected void onPerformEntranceAnimation() {
        // Called from onResume, after onViewCreated, so getView() is already set here.
        View heading = getView().findViewById(R.id.heading);
        View inputMsg = getView().findViewById(R.id.input_msg);

        ViewUtils.bounceInViewsFromBottom(new ViewUtils.BounceView(heading, 250),
                                          new ViewUtils.BounceView(inputPassword, 350),
                                          new ViewUtils.BounceView(inputMsg, 450));
    }

    @Override
    public int getDisplayState() {
        return STATE_ENTER_NEW_PASSWORD;
    }

    // Checks the entered password, e.g. before the submit button is displayed
    private boolean validatePassword() {
        // Shared by the button reveal and the submit gate, so both follow the same rule from
        // AccountsClient.
        return AccountsClient.validatePassword(inputPassword.getText().toString());
    }


    /*****
     * Send new password to server
     */

    private void submitNewPassword() {
        AccountsClient ac = new AccountsClient(getContext());

        // Switching to the main thread lets both callbacks touch views directly.
        ac.createPassword(authToken, inputPassword.getText().toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response>() {
                                @Override
                                public void call(Response response) {
                                    // proceed to  next fragment
                                    Timber.d("RETROFIT - create password complete");
                                    goToNext();
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Re-enables the button so the user can correct the input and
                                    // retry.
                                    nextButtonView.setLoading(false);
                                    Timber.e(throwable, "RETROFIT - create password error");
                                    parseErrorIntoMessage(throwable);

                                }
                            });
    }

    private void parseErrorIntoMessage(Throwable throwable) {
        Context c = getContext();
        // A null context means the fragment was detached before the response arrived, and the
        // error is dropped without display.
        if(c != null) {
            String msg = RetrofitErrorHandler.getErrorStringForThrowable(c, throwable);

            // Falls back to a generic reset-failure message when the handler produces none for
            // this throwable.
            if(msg == null) {
                msg = getString(R.string.failed_to_reset_password);
            }

            showPasswordCreateError(msg);
        }
    }

    /**
     * Show error helpers
     */
    private void showPasswordCreateError(String msg) {
        inputError.setText(msg);
        inputError.setVisibility(View.VISIBLE);
    }

    private void clearPasswordCreateError() {
        inputError.setVisibility(View.GONE);
    }

    /**
     * Navigation
     */
    private void goToNext() {
        // Guards the case where the request finishes after onDetach has cleared the listener.
        if (listener != null) {
            listener.onPasswordReset();
        }
    }

}
