/*
 * Runs a step-by-step guideline calibration wizard inside one fragment container, opening on an
 * intro or a settings screen depending on whether a saved guidelines date is zero.
 * moveToNextFragment advances tilt, height, position and then an optional offset step, with each
 * step pushed onto the back stack so Back returns to the previous one. The setters store the
 * chosen values in fields that pushGuidelinesInfo later writes to preferences and sends to the
 * primary hub. When setup finishes, the back stack is unwound to the settings screen;
 * clearGuidelinesConfig zeroes the date and asks the hub to reset its guideline data.
 */
package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesHeightFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesOffsetFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesPositionFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesSettingsIntroFragment;
import com.ralrotor.app.ui.fragment.settings.GuidelinesTiltFragment;
import com.ralrotor.firemarshal.DataUtil;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.thrift.generated.infod.GuidelineMetrics;

import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class GuidelinesSettingsActivity extends TimedActivity {

    /**
     * moveToNextFragment skips the offset step for OFFSET_CENTER, and setGuidelinesHOffset negates
     * the offset for OFFSET_RIGHT.
     */
    public static final int OFFSET_CENTER = 0;
    public static final int OFFSET_LEFT = 1;
    public static final int OFFSET_RIGHT = 2;

    @IntDef({OFFSET_CENTER, OFFSET_LEFT, OFFSET_RIGHT})
    public @interface OffsetPosition {
    }

    /**
     * These wizard values are held only in these fields until pushGuidelinesInfo reads them inside
     * its hub callback.
     */
    private float guidelineHeight;
    private float guidelineTilt;
    private float guidelinesHOffset;
    private @OffsetPosition int offsetPos;
    /**
     * Only setEnabledIfSetupComplete sets this, and nothing here clears it, so once set it applies
     * to every later finish in this activity.
     */
    private boolean enableIfSetupComplete;

    @Override
    public void onBackPressed() {
        // If the container holds no AbstractSettingsFragment, the back press is not passed to the
        // superclass and nothing happens.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof  AbstractSettingsFragment) {
            // A true return means the fragment handled the press itself, so the default back
            // behaviour is skipped.
            if (!((AbstractSettingsFragment) fragment).onBackPressed()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidelines_settings);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        // After recreation the FragmentManager has already restored the container's fragment, so
        // adding one only when it is null avoids a second copy.
        if (fragment == null) {
            PreferencesManager preferencesManager = PreferencesManager.getInstance(getApplicationContext());
            // A zero date means no completed setup: clearGuidelinesConfig sets it to 0, and
            // pushGuidelinesInfo stores the current time.
            if (preferencesManager.getGuidelinesDate() == 0) {
                fragment = new GuidelinesSettingsIntroFragment();
            } else {
                fragment = new GuidelinesSettingsFragment();
            }

            // This is not added to the back stack, so it becomes the root that
            // startGuidelinesSettingsFragment unwinds back to.
            fm.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();

        }

    }

    public void startGuidelinesSettingsFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        // If the settings screen is already showing, there is nothing to unwind.
        if (!(fragment instanceof GuidelinesSettingsFragment)) {

            // Each entry is popped synchronously. For example, intro, tilt, height and position
            // leave three entries, and after three pops the intro root is showing again.
            int count = fm.getBackStackEntryCount();
            for (int i = 0; i < count; ++i) {
                fm.popBackStackImmediate();
            }
            fragment =  fm.findFragmentById(R.id.fragment_container);

            // If the root was the intro, it is swapped for the settings screen. commitNow applies
            // the swap before this method returns.
            if (fragment instanceof GuidelinesSettingsIntroFragment) {
                fm.beginTransaction()
                        .replace(R.id.fragment_container, new GuidelinesSettingsFragment())
                        .commitNow();
            }
        }
    }

    public void startGuidelinesTiltFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // This guard stops a repeated call from pushing a second copy of the same step.
        if (!(fragment instanceof GuidelinesTiltFragment)) {

            fragment = new GuidelinesTiltFragment();
            doTransaction(fm, fragment);
        }
    }

    public void startGuidelinesHeightFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        if (!(fragment instanceof GuidelinesHeightFragment)) {

            fragment = new GuidelinesHeightFragment();
            doTransaction(fm, fragment);
        }
    }

    public void startGuidelinesPositionFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        if (!(fragment instanceof GuidelinesPositionFragment)) {

            fragment = new GuidelinesPositionFragment();
            doTransaction(fm, fragment);

        }
    }

    public void startGuidelinesOffsetFragment(@OffsetPosition int offsetPos) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment =  fm.findFragmentById(R.id.fragment_container);

        if (!(fragment instanceof GuidelinesOffsetFragment)) {

            fragment = GuidelinesOffsetFragment.createInstance(offsetPos);
            doTransaction(fm, fragment);
        }
    }

    /**
     * The four animations cover enter, exit, pop-enter and pop-exit, so going back slides in the
     * opposite direction. addToBackStack(null) makes Back return to the previous step.
     */
    public void doTransaction(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void clearGuidelinesConfig() {

        // The date is zeroed before the asynchronous hub reset, so the local state reads as not
        // set up even if the reset fails.
        PreferencesManager.getInstance(getApplicationContext()).setGuidelinesDate(0);
        HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
        hubManager.getPrimaryHub()
                .flatMap(hub -> hub.resetGuidelinesInfo())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(error -> {
            Timber.d("guidelines - reset hub preferences, result: " + error.toString());
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = new GuidelinesSettingsFragment();
            fm.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }, throwable -> Timber.e(throwable, "Failed to reset guideline settings"));

    }

    /**
     * The argument is a step key. "intro" and "settings" both start the wizard at tilt, and any
     * unknown key is only logged.
     */
    public void moveToNextFragment(String currentFragment) {

        switch(currentFragment) {
            case "intro":
            case "settings":
                startGuidelinesTiltFragment();
                break;
            case "tilt":
                startGuidelinesHeightFragment();
                break;
            case "height":
                startGuidelinesPositionFragment();
                break;
            case "position":
                // A centred position has no offset, so setup ends right after the position step.
                if (this.offsetPos == OFFSET_CENTER) {
                    finishedGuidelinesSetup();
                } else {
                    startGuidelinesOffsetFragment(this.offsetPos);
                }
                break;
            case "offset":
                finishedGuidelinesSetup();
                break;
            default:
                Timber.d("guidelines - no known transition for " + currentFragment);
        }
    }

    /**
     * The hub push is asynchronous, so the enabled preference and the return to settings happen
     * without waiting for it.
     */
    private void finishedGuidelinesSetup() {
        pushGuidelinesInfo();

        if (enableIfSetupComplete) {
            PreferencesManager.getInstance(getApplicationContext()).setGuidelinesEnabled(true);
        }

        startGuidelinesSettingsFragment();
    }

    /**
     * The preferences are written inside flatMap, so they change only once the primary hub emits,
     * and the fields are read at that moment. The same timestamp goes to the date preference and
     * to time_set.
     */
    public void pushGuidelinesInfo() {
        HubManager hubManager = HubManager.getSharedInstance(getApplicationContext());
        hubManager.getPrimaryHub()
                .flatMap((hub) -> {

                    GuidelineMetrics gm = new GuidelineMetrics();
                    long currentTime = System.currentTimeMillis();
                    Timber.d("setting time %s", currentTime);
                    PreferencesManager pm = PreferencesManager.getInstance(getApplicationContext());
                    pm.setGuidelinesHeight(guidelineHeight);
                    pm.setGuidelinesHorizontalOffset(guidelinesHOffset);
                    pm.setGuidelinesTilt(guidelineTilt);
                    pm.setGuidelinesDate(currentTime);
                    gm.setHeight(guidelineHeight);
                    gm.setTilt(guidelineTilt);
                    gm.setHorizontal_offset(guidelinesHOffset);
                    gm.setTime_set(DataUtil.convertToDateTime(currentTime));
                    return hub.pushGuidelinesInfo(gm);
                })
                .subscribe(
                    error -> {
                        // Only NoError counts as success; any other code is logged as a failure.
                        if (error == com.ralrotor.firemarshal.thrift.generated.common.Error.NoError) {
                            Timber.d("guidelines - updating hub guidelines with saved preferences");
                        } else {
                            Timber.e("guidelines - failed to update guidelines with error %s", error);
                        }
                    },
                    throwable -> Timber.e(throwable, "Failed to push guideline settings")
                );
    }

    public void setGuidelineHeight(float height) {
        this.guidelineHeight = height;
    }

    /**
     * The sign depends on offsetPos at call time, so setGuidelinesHOffsetPosition must be called
     * first. For example, with OFFSET_RIGHT an offset of 0.3 is stored as -0.3.
     */
    public void setGuidelinesHOffset(float offset) {
        this.guidelinesHOffset = offset;
        if (offsetPos == OFFSET_RIGHT) {
            guidelinesHOffset *= -1;
        }
    }

    public void setGuidelinesHOffsetPosition(@OffsetPosition int pos) {
        this.offsetPos = pos;
    }

    public void setGuidelineTilt(float tilt) {
        this.guidelineTilt = tilt;
    }

    /**
     * There is no matching call to reset this flag to false.
     */
    public void setEnabledIfSetupComplete() {
        this.enableIfSetupComplete = true;
    }
}
