/*
 * Shows the reset page, with a close button that finishes it and a handler that opens
 * OBDLocatorActivity on top of it.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ralrotor.app.R;

/**
 * Reset page for the app.
 */

public class ResetActivity extends TimedActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(v -> ResetActivity.this.finish());
    }

    /**
     * The public void signature taking a View matches what an XML onClick attribute requires.
     */
    public void onLocateObdLinkClicked(View view)
    {
        Intent locateIntent = new Intent(this, OBDLocatorActivity.class);
        startActivity(locateIntent);
    }
}
