/*
 * Settings screen with two links, terms of use and privacy policy. Each click asks the shared
 * UrlLoader for the address, receives the result on the main thread and opens it in a custom tab
 * on the host activity. Between onStart and onStop the fragment also keeps the shared
 * InternetManager started with the "TYPE_ANY" argument.
 */
package com.ralrotor.app.ui.fragment.settings.general;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.InternetManager;
import com.ralrotor.app.R;
import com.ralrotor.app.rest.UrlLoader;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;

import rx.android.schedulers.AndroidSchedulers;

public class LegalFragment extends AbstractSettingsFragment {

    private InternetManager internetManager;
    private UrlLoader urlLoader;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        urlLoader = UrlLoader.Companion.getSharedInstance(getContext().getApplicationContext());

        view.findViewById(R.id.terms_of_use).setOnClickListener((v) -> {
            urlLoader.getTermsUrl()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(url -> {
                        // The URL may arrive after the fragment has left its activity;
                        // getActivity() then returns null and the link is dropped instead of
                        // opened.
                        Activity parentActivity = getActivity();
                        if (parentActivity != null) {
                            ViewUtils.openUrlInCustomTab(parentActivity, url);
                        }
                    });
        });
        // Works the same way as the terms link, using the privacy address.
        view.findViewById(R.id.privacy_policy).setOnClickListener((v) -> {
            urlLoader.getPrivacyUrl()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(url -> {
                        Activity parentActivity = getActivity();
                        if (parentActivity != null) {
                            ViewUtils.openUrlInCustomTab(parentActivity, url);
                        }
                    });
        });
    }

    @Override
    public String getSettingsTitle() {
        return getString(R.string.legal);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The manager is fetched here rather than in onViewCreated, and onStop relies on this
        // field having been set by the matching onStart call.
        internetManager = InternetManager.getSharedInstance(getContext().getApplicationContext());
        internetManager.start("TYPE_ANY");
    }

    @Override
    public void onStop() {
        super.onStop();
        internetManager.stop();
    }

}
