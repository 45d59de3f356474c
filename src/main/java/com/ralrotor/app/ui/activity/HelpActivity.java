/*
 * Shows the help screen, where the close button finishes the activity and the locate handler opens
 * the OBD locator screen.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;

public class HelpActivity extends TimedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> {finish();});
    }

    /**
     * The single View parameter fits an XML onClick handler. The locator is started with plain
     * startActivity, so its result is not read here.
     */
    public void onLocateObdLinkClicked(View view) {
        Intent locateIntent = new Intent(this, OBDLocatorActivity.class);
        startActivity(locateIntent);
    }
}
