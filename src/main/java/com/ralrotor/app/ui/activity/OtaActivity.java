/*
 * Drives the hub firmware update flow inside one fragment container. It picks the first screen
 * from the OTA type in the launch intent's extras, then reacts to callbacks from its fragments.
 * Each completion, error, retry, bundle choice or compatibility check either swaps the visible
 * fragment or moves on to VideoActivity and finishes. The shared OtaProgressManager flag is set
 * when the intent is built and cleared on the completion, error, conclusion and no-update paths,
 * while otaType, read once in onCreate, decides where those paths lead. A version check that needs
 * no update keeps its screen up for at least four seconds before moving on.
 */
package com.ralrotor.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.R;
import com.ralrotor.app.ota.CompatibilityManager;
import com.ralrotor.app.ota.OtaManager;
import com.ralrotor.app.ui.fragment.ota.AbstractOtaFragment;
import com.ralrotor.app.ui.fragment.ota.ConclusionFragment;
import com.ralrotor.app.ui.fragment.ota.OtaErrorFragment;
import com.ralrotor.app.ui.fragment.ota.OtaFragment;
import com.ralrotor.app.ui.fragment.ota.SelectOtaBundleFragment;
import com.ralrotor.firemarshal.Result;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.OtaProgressManager;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class OtaActivity extends LockScreenActivity implements AbstractOtaFragment.OnOtaListener
{
    // OTA vars
    private int otaType = OtaManager.ONBOARDING_COMPAT_OTA;
    /**
     * Used for every fragment swap in this activity, so it must be set in onCreate before any
     * listener callback runs.
     */
    private FragmentManager fm;
    /**
     * Holds the last OtaFragment shown or found in the container; each showOtaScreen and
     * startOnBoardingOta call that reaches it reassigns it.
     */
    private OtaFragment otaFragment;

    // Error-handling
    private static final int MIN_TIME_ON_SCREEN_MS = 4000;
    /**
     * Set when a version check starts; noUpdateRequired measures the elapsed time from it to
     * enforce MIN_TIME_ON_SCREEN_MS.
     */
    private long checkVersionStartTimeMs;

    // Subscriptions
    private Subscription goToNextSub;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);
        fm = getSupportFragmentManager();

        // Without extras the activity cannot tell which flow to run, so it finishes below instead
        // of showing a screen.
        Bundle otaExtras = getExtras();

        if (otaExtras != null)
        {
            // A missing OTA_TYPE falls back to the onboarding compatibility flow, which later ends
            // on ConclusionFragment rather than VideoActivity.
            otaType = otaExtras.getInt("OTA_TYPE", OtaManager.ONBOARDING_COMPAT_OTA);

            Timber.d("Got OTA type: " + otaType);

            // Bundle selection is only offered for type 5 when no OTA is blocking
            boolean showSelectOtaFragment = (otaType == OtaManager.DEV_FORCED_OTA && !OtaManager.getSharedInstance(
                getApplicationContext()).isBlockedOnOta());

            if (showSelectOtaFragment)
            {
                showSelectOtaBundleScreen(otaExtras);
            }
            else
            {
                showOtaScreen(otaExtras);
            }
        }
        else
        {
            Timber.d("Got null extras for OTA. Closing...");
            finish();
        }
    }

    /**
     * Builds the launch intent and, as a side effect, records in OtaProgressManager whether an
     * update is already running, before the activity exists.
     */
    public static Intent createIntent(Context context, @OtaManager.OtaType int otaType, boolean otaInProgress)
    {
        Intent intent = new Intent(context, OtaActivity.class);

        intent.putExtra("OTA_TYPE", otaType);

        OtaProgressManager.getSharedInstance(context).setOtaInProgress(otaInProgress);

        return intent;
    }

    /**
     * Returns null both when there is no intent and when it carries no extras, so callers need
     * only one null check.
     */
    @Nullable private Bundle getExtras()
    {
        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null)
        {
            return intent.getExtras();
        }
        else
        {
            return null;
        }
    }

    /**
     * Merges the chosen bundle into the launch intent's extras so later getExtras calls in onRetry
     * and startOnBoardingOta see the selection. When the intent has no extras, the merge is
     * skipped.
     */
    private void setExtras(@NonNull Bundle otaExtras)
    {
        Timber.d("Updating intent extras for OtaActivity.");

        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null)
        {
            intent.putExtras(otaExtras);
        }
    }

    @Override protected void onStop()
    {
        super.onStop();
        // Cancels the pending delayed navigation from noUpdateRequired so it cannot fire while the
        // activity is stopped.
        goToNextSub = RxUtil.safeUnSubscribe(goToNextSub);
    }

    private void showSelectOtaBundleScreen(Bundle otaExtras)
    {
        SelectOtaBundleFragment selectOtaBundleFragment = new SelectOtaBundleFragment();
        selectOtaBundleFragment.setArguments(otaExtras);

        // commitAllowingStateLoss lets the swap run even after state has been saved, at the cost
        // of the transaction not being restored.
        fm.beginTransaction().replace(R.id.fragment_container, selectOtaBundleFragment).commitAllowingStateLoss();
    }

    private void showOtaScreen(@Nullable Bundle otaExtras)
    {
        // With no extras there is nothing to configure an OtaFragment with, so the flow is treated
        // as finished via onOtaComplete.
        if (otaExtras != null)
        {
            Timber.d("Showing OtaFragment.");

            otaFragment = new OtaFragment();
            otaFragment.setArguments(otaExtras);

            fm.beginTransaction().replace(R.id.fragment_container, otaFragment).commitAllowingStateLoss();
        }
        else
        {
            onOtaComplete();
        }
    }

    // region OnOtaListener
    @Override public void onOtaComplete()
    {
        Timber.d("onOtaComplete");

        // Cleared first so every branch below leaves the shared flag off.
        OtaProgressManager.getSharedInstance(getApplicationContext()).setOtaInProgress(false);

        switch (otaType)
        {
            case OtaManager.ONBOARDING_COMPAT_OTA:
            {
                fm.beginTransaction().replace(R.id.fragment_container, new ConclusionFragment()).commitAllowingStateLoss();
                break;
            }

            default:
            {
                // Types other than the two named ones open VideoActivity and then fall into the
                // DEV_FORCED_OTA case to finish. DEV_FORCED_OTA itself only finishes.
                startActivity(new Intent(this, VideoActivity.class));
            }
            // falls through to finish

            case OtaManager.DEV_FORCED_OTA:
            {
                finish();

                break;
            }
        }
    }

    @Override public void onOtaError(Result result)
    {
        Timber.d("onOtaError");

        OtaProgressManager.getSharedInstance(getApplicationContext()).setOtaInProgress(false);

        Bundle otaError = new Bundle();
        // The Result travels as a serializable argument for OtaErrorFragment to read.
        otaError.putSerializable("OTA_ERROR_RESULT", result);
        OtaErrorFragment otaErrorFragment = new OtaErrorFragment();
        otaErrorFragment.setArguments(otaError);

        fm.beginTransaction().replace(R.id.fragment_container, otaErrorFragment).commitAllowingStateLoss();
    }

    @Override public void onConclusion()
    {
        Timber.d("onConclusion");

        OtaProgressManager.getSharedInstance(getApplicationContext()).setOtaInProgress(false);

        startActivity(new Intent(this, VideoActivity.class));

        finish();

    }

    @Override public void onRetry()
    {
        Timber.d("Retry requested. Checking if OTA is in progress.");

        // Asks the primary hub whether an update is still running, stores that answer in
        // OtaProgressManager, then rebuilds OtaFragment from the current extras. A failure of the
        // in-progress query routes to the error screen.
        HubManager.getSharedInstance(getApplicationContext())
            .getPrimaryHub()
            .subscribe(
                    hub -> hub.isOtaInProgress().subscribe(isOtaInProgress -> {

                        Timber.d("OTA in progress: " + isOtaInProgress);

                        Bundle otaExtras = getExtras();

                        if (otaExtras == null)
                        {
                            onOtaComplete();
                        }
                        else
                        {
                            OtaProgressManager.getSharedInstance(getApplicationContext()).setOtaInProgress(isOtaInProgress);

                            showOtaScreen(otaExtras);
                        }

                    }, throwable -> {
                        Timber.e(throwable, "Error in checking isOtaInProgress");
                        onOtaError(Result.createWithThrowable(throwable));
                    }));
    }

    @Override public void onBack()
    {
        Timber.d("onBack");
        // Routes the fragment's back request through the activity's own back handling.
        onBackPressed();
    }

    @Override public void onOtaBundleSelected(@NonNull Bundle otaExtras)
    {
        Timber.d("onOtaBundleSelected");

        setExtras(otaExtras);
        // Extras are stored before showing so a later retry or compatibility check reuses the
        // chosen bundle.
        showOtaScreen(otaExtras);
    }

    @Override public void onCheckCompatibility()
    {
        Timber.d("Checking compatibility");

        checkVersionStartTimeMs = System.currentTimeMillis();

        OtaManager.getSharedInstance(getApplicationContext())
            .checkVersion()
            .subscribe(newHubState -> {

                // newHubState selects the outcome; any value not listed is ignored, leaving the
                // current screen up.
                switch (newHubState)
                {
                    // Up to date
                    case 0:
                    {
                        Timber.d("HUB CHECK, no update required");

                        noUpdateRequired();

                        break;
                    }

                    // App must be updated first
                    case 1:
                    {
                        Timber.d("HUB CHECK - abort, update app");

                        // The dialog needs the main thread, so it is scheduled there instead of
                        // being shown directly from the subscriber.
                        AndroidSchedulers.mainThread().createWorker().schedule(() -> {

                            CompatibilityManager.showIncompatibleAppDialog(OtaActivity.this);

                        });

                        break;
                    }

                    // OTA required
                    case 2:

                        Timber.d("HUB CHECK, do ota: " + otaType);

                        startOnBoardingOta();

                        break;

                    default:
                        break;
                }

            }, throwable -> {
                Timber.d("Error in checking version.");
                // Version check failures reuse the same error screen as OTA failures.
                onOtaError(Result.createWithThrowable(throwable));
            });
    }

    /**
     * Helper methods
     */

    private void startOnBoardingOta()
    {
        // Reuses the fragment already in the container; if there is none, a new OtaFragment is
        // built from the intent extras. An existing fragment is always started with the onboarding
        // compatibility type, not otaType.
        otaFragment = (OtaFragment) fm.findFragmentById(R.id.fragment_container);
        if (otaFragment == null)showOtaScreen(getExtras());
        else otaFragment.startOta(OtaManager.ONBOARDING_COMPAT_OTA);
    }

    private void noUpdateRequired()
    {
        // Example: a check that took 1500 ms leaves 4000 - 1500 = 2500 ms, so navigation waits
        // 2500 ms on a timer. A check that took 5000 ms gives -1000 and navigates at once.
        long elapsedTimeMs = System.currentTimeMillis() - checkVersionStartTimeMs;
        long remainingTimeMs = MIN_TIME_ON_SCREEN_MS - elapsedTimeMs;

        if (remainingTimeMs > 0)
        {
            // The timer result is delivered on the main thread because onNoUpdateRequired swaps
            // fragments or starts an activity; onStop cancels it.
            goToNextSub = Observable.timer(remainingTimeMs, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> onNoUpdateRequired());
        }
        else
        {
            onNoUpdateRequired();
        }
    }

    private void onNoUpdateRequired()
    {
        // For an up-to-date hub, onboarding shows ConclusionFragment and every other type goes to
        // VideoActivity and finishes.
        OtaProgressManager.getSharedInstance(getApplicationContext()).setOtaInProgress(false);

        // SETUP
        if (otaType == OtaManager.ONBOARDING_COMPAT_OTA)
        {
            fm.beginTransaction().replace(R.id.fragment_container, new ConclusionFragment()).commitAllowingStateLoss();
        }
        // POST SETUP
        else
        {
            startActivity(new Intent(this, VideoActivity.class));
            finish();
        }
    }

}
