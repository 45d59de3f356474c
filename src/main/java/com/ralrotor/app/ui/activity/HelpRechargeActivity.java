/*
 * Shows the recharge help layout with its title and back button hidden and a close button that
 * finishes the activity. It also obtains the shared UrlLoader when created.
 */
package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;
import com.ralrotor.app.rest.UrlLoader;

public class HelpRechargeActivity extends TimedActivity {

    private UrlLoader urlLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_recharge);
        urlLoader = UrlLoader.Companion.getSharedInstance(getApplicationContext());

        // The close button is made visible explicitly, so it shows whatever its default in the
        // layout is.
        findViewById(R.id.settingsTitle).setVisibility(View.GONE);
        findViewById(R.id.backButton).setVisibility(View.GONE);
        ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(v -> {finish();});
    }

}
