/*
 * Final OTA screen. It inflates the conclusion layout, hides the inherited back button, and offers
 * two actions: the next button reports onConclusion to the host, and the add-another-phone view
 * opens IntroConnectMorePhonesActivity.
 */
package com.ralrotor.app.ui.fragment.ota;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.activity.IntroConnectMorePhonesActivity;
import com.ralrotor.app.ui.view.NextButtonView;

public class ConclusionFragment extends AbstractOtaFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_fragment_conclusion, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike the base class, this assumes the layout has btn_next and add_another_phone, since
        // both are used without a null check.
        NextButtonView nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        nextButtonView.setVisibility(View.VISIBLE);
        // The base class attached a back handler to this button, and hiding it removes that route
        // out of the finished flow.
        View backBtn = view.findViewById(R.id.backButton);
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }

        View addAnotherPhone = view.findViewById(R.id.add_another_phone);

        nextButtonView.setOnClickListener(v -> {
            if (activity instanceof OnOtaListener) {
                ((OnOtaListener) activity).onConclusion();
            }
        });

        addAnotherPhone.setOnClickListener(v -> {
            // The activity is started from the cached host, so a tap after detach does nothing.
            if (activity != null) {
                activity.startActivity(new Intent(activity, IntroConnectMorePhonesActivity.class));
            }
        });
    }
}
