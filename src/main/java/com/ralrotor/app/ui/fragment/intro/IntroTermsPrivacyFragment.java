/*
 * Builds the intro step where the user accepts the terms of service and the privacy policy. On
 * view creation it compares the app's current document versions with the versions last accepted in
 * preferences and shows a clickable link for each document that changed, or for both. Each link
 * fetches its URL asynchronously and opens it in a custom tab. The Next button stays hidden until
 * the checkbox is checked. Pressing Next with the box checked stores both current versions as
 * accepted and advances the intro; with the box unchecked it recolors the checkbox.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrotor.app.AppConstants;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanThemeUI;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Shows the terms of service and privacy policy the user has to accept during the introduction
 */
@SuppressWarnings("PointlessBooleanExpression")
public class IntroTermsPrivacyFragment extends AbstractIntroFragment {

    /**
     * Assigned in onViewCreated and used by both the checkbox and Next listeners, so neither
     * listener can fire before it is set.
     */
    private NextButtonView nextButtonView;
    /**
     * Static, so every instance shares these, and each onViewCreated reloads them. Primary is the
     * normal checkbox tint; tomato marks an unchecked box after Next is pressed.
     */
    private static ColorStateList primaryColor;
    private static ColorStateList tomatoColor;

    /**
     * Assigned in onViewCreated and read later inside the span click handlers.
     */
    @SuppressWarnings("WeakerAccess")
    UrlLoader urlLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_terms_privacy, container, false);
    }

    /**
     * Looks the views up through getView(), so this must run only after onCreateView has returned
     * a view.
     */
    @Override
    public void onPerformEntranceAnimation() {
        final View heading = getView().findViewById(R.id.heading);
        final View content = getView().findViewById(R.id.content);
        final View agree = getView().findViewById(R.id.agree);

        ViewUtils.bounceInViewsFromRight(new ViewUtils.BounceView(heading, 250), new ViewUtils.BounceView(content, 350), new ViewUtils.BounceView(agree, 450));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the application context so the shared loader does not hold on to this fragment's
        // activity.
        urlLoader = UrlLoader.Companion.getSharedInstance(getContext().getApplicationContext());

        primaryColor = getResources().getColorStateList(R.color.colorPrimary);
        tomatoColor = getResources().getColorStateList(R.color.tomato);

        nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        final TextView linkTextView = (TextView) view.findViewById(R.id.content);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.agree);

        final Context context = getContext();
        final Activity activity = getActivity();

        // The URL arrives asynchronously and is delivered on the main thread because opening a
        // custom tab touches the UI. The activity is captured once here, so the null check guards
        // a fragment that had no activity when its view was created.
        final ClickableSpanThemeUI privacyPolicyCustomView = new ClickableSpanThemeUI(context, R.string.privacy_policy) {

            @Override
            public void onClick(View widget) {
                urlLoader.getPrivacyUrl()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(url -> {
                            if (activity != null) {
                                ViewUtils.openUrlInCustomTab(activity, url);
                            }
                        });
            }
        };
        final ClickableSpanThemeUI termsOfUseCustomView = new ClickableSpanThemeUI(context, R.string.terms_of_use) {
            @Override
            public void onClick(View widget) {
                urlLoader.getTermsUrl()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(url -> {
                            if (activity != null) {
                                ViewUtils.openUrlInCustomTab(activity, url);
                            }
                        });
            }
        };

        // Each flag is true only when the stored accepted version is lower than the current
        // constant.
        boolean toSUpdated = false;
        boolean privacyPolicyUpdated = false;

        final PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());
        // For example, with TOS_VERSION 3 and a stored accepted version of 2, the terms count as
        // updated; a stored 3 leaves the flag false.
        if (AppConstants.TOS_VERSION > preferencesManager.getAcceptedTosVersion()) {
            toSUpdated = true;
            Timber.d("found new terms of service version: 1");
        }

        if (AppConstants.PRIVACY_VERSION > preferencesManager.getAcceptedPrivacyVersion()) {
            privacyPolicyUpdated = true;
            Timber.d("found new privacy policy version: 1");
        }

        // Only privacy changed gives the "or" text with the privacy link; only terms changed gives
        // the same text with the terms link. Both changed or neither changed falls to the last
        // branch, which shows both links.
        if (privacyPolicyUpdated && !toSUpdated) {
            ViewUtils.setSpannableClickableView(linkTextView, getString(R.string.intro_terms_or_privacy_content), privacyPolicyCustomView);
        } else if (toSUpdated && !privacyPolicyUpdated) {
            ViewUtils.setSpannableClickableView(linkTextView, getString(R.string.intro_terms_or_privacy_content), termsOfUseCustomView);
        } else {
            ViewUtils.setSpannableClickableView(linkTextView, getString(R.string.intro_terms_privacy_content), termsOfUseCustomView, privacyPolicyCustomView);
        }

        // Any change resets the tint to primary, clearing the warning color. Only checking reveals
        // the Next button; unchecking does not hide it again.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            checkBox.setButtonTintList(primaryColor);
            if (checkBox.isChecked()){
                nextButtonView.animateVisibility();
            }
        });
        // Hidden until the user accepts the terms
        nextButtonView.setVisibility(View.GONE);
        // Advancing needs both a checked box and an activity that implements
        // OnFragmentInteractionListener. Otherwise a click does nothing, apart from the tomato
        // tint when the box is unchecked.
        nextButtonView.setOnClickListener(v -> {
            if (checkBox.isChecked()) {
                if (activity instanceof OnFragmentInteractionListener) {
                    final PreferencesManager pm = PreferencesManager.getInstance(getContext());
                    // Storing both current versions makes later comparisons false, so the next
                    // time this screen is built it takes the both-links branch.
                    pm.setAcceptedTosVersion(AppConstants.TOS_VERSION);
                    pm.setAcceptedPrivacyVersion(AppConstants.PRIVACY_VERSION);
                    ((OnFragmentInteractionListener) activity).goToNextDisplay();
                }
            } else {
                checkBox.setButtonTintList(tomatoColor);
            }
        });

   }

    @Nullable
    @Override
    public String getMovieAsset() {
        // No background movie accompanies this step.
        return null;
    }

    @Override
    public int getDisplayState() {
        return TERMS_AND_SERVICE;
    }
}
