/*
 * Hosts SettingsFragment in a fragment container, fades in over the keyguard, and records Settings
 * as the session destination each time it starts. The result codes let activities opened from here
 * ask it to close: a returned CLOSE_SETTINGS finishes this activity as well.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.settings.SettingsFragment;

/**
 * Shows the user settings.
 */
public class SettingsPreferenceActivity extends AbstractSettingsActivity
{

    // Settings codes
    public static final int REQUEST = 100;
    /**
     * KEEP_SETTINGS and CLOSE_SETTINGS are result codes, not request codes; only CLOSE_SETTINGS is
     * acted on in onActivityResult.
     */
    public static final int KEEP_SETTINGS = 101;
    public static final int CLOSE_SETTINGS = 102;


    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Dismiss the keyguard while this screen is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_fragment_container);

        SettingsFragment settingsFragment = new SettingsFragment();

        // On recreation the fragment manager restores the existing fragment, so adding another
        // would stack a duplicate. The tag allows lookup by class name.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, settingsFragment, SettingsFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override public void onStart()
    {
        super.onStart();

        // Runs on every start, including a return from a child screen, so each visit is recorded.
        Analytics.setSessionDestination(Analytics.LaunchDestination.Settings, false);
    }

    @Override public String getSettingsTitle()
    {
        return getResources().getString(R.string.settings);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any other result code, including KEEP_SETTINGS, leaves settings open.
        if (resultCode == CLOSE_SETTINGS)
        {
            finish();
        }
    }
}
