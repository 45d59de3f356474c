/*
 * Shows the terms and privacy fragment as the only screen and, when it reports it is done, decides
 * where to go from the stored acceptance. goToNextDisplay compares the accepted versions in
 * PreferencesManager with the current TOS_VERSION and PRIVACY_VERSION. The user continues to
 * VideoActivity only when both are accepted; otherwise the activity just closes.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.AppConstants;
import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment;
import com.ralrotor.app.ui.fragment.intro.IntroTermsPrivacyFragment;

import timber.log.Timber;

public class PrivacyPolicyActivity extends TimedActivity implements AbstractIntroFragment.OnFragmentInteractionListener
{

    private FragmentManager fm;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        IntroTermsPrivacyFragment introFragment = new IntroTermsPrivacyFragment();

        fm = getSupportFragmentManager();

        // Runs on every onCreate, so a recreated activity gets a fresh fragment in place of the
        // restored one.
        fm.beginTransaction().replace(R.id.fragment_container, introFragment).commitAllowingStateLoss();

    }

    @Override public void goToDisplay(AbstractIntroFragment fragment)
    {
        // no-op. only one fragment for this screen
    }

    @Override public void goToNextDisplay()
    {
        // if the user accepted, we should continue
        PreferencesManager prefsManager = PreferencesManager.getInstance(this);
        // Both checks must pass. For example, with current terms at 3 and an accepted 2, the first
        // check fails and the activity finishes even if privacy is current. An accepted version
        // above the current one still passes.
        if (AppConstants.TOS_VERSION <= prefsManager.getAcceptedTosVersion()
            && AppConstants.PRIVACY_VERSION <= prefsManager.getAcceptedPrivacyVersion())
        {
            Timber.d("user accepted terms.  continue.");
            // go straight to the video activity
            startActivity(new Intent(getApplicationContext(), VideoActivity.class));
            finish();
        }
        else
        {

            Timber.d("user didn't accept terms.  bail out.");
            finish();
        }


    }

    @Override public void resetVideo(String videoResource)
    {
        //no-op. we're not showing a movie
    }
}
