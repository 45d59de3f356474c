/*
 * Hosts the developer settings fragments and keeps the internet manager running while the screen
 * is visible. onCreate places the developer preference fragment unless one was restored. onStart
 * starts the internet manager with "TYPE_ANY" unless the OTA manager reports it is blocked, and
 * onStop stops it. Picking a log file in the app log list opens a viewer fragment for that file.
 */
package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.InternetManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.adapter.AppLogAdapter;
import com.ralrotor.app.ui.fragment.settings.developer.AppLogViewFragment;
import com.ralrotor.app.ui.fragment.settings.developer.DeveloperPreferenceFragment;

import java.io.File;

public class DeveloperPreferenceActivity extends TimedActivity implements AppLogAdapter.LogFileClickListener {
    private InternetManager internetManager;
    private FragmentManager fm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        internetManager = InternetManager.getSharedInstance(getApplicationContext());

        fm = getSupportFragmentManager();

        // A restored fragment is kept as is, so the root fragment is not stacked twice after
        // recreation.
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);
        if (fragment == null) {
            fm.beginTransaction()
                    .replace(R.id.fragment_container, new DeveloperPreferenceFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        OtaManager otaManager = OtaManager.getSharedInstance(getApplicationContext());
        // While an OTA blocks, the internet manager is not started, but onStop still calls stop.
        if (!otaManager.isBlockedOnOta()) {
            internetManager.start("TYPE_ANY");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        internetManager.stop();
    }

    /**
     * Public so hosted fragments can push their next screen with the same animated transition.
     */
    public void animateToNextFragment(Fragment fragment) {
        ViewUtils.animateFragmentTransition(fm, fragment);
    }

    @Override
    public void onLogFileSelected(@NonNull File file) {
        animateToNextFragment(AppLogViewFragment.createInstance(file));
    }
}
