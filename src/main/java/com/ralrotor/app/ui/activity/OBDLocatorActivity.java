/*
 * Guides the user through picking a vehicle make, then a model, then a year, with each step shown
 * as a fragment pushed onto the back stack. The fragments report each choice through the listener
 * callbacks, which store it, clear the later choices, and move on to the next step. After each
 * choice the activity result is refreshed, so it reports RESULT_OK with all three values only once
 * make, model and year are set.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.obd.OBDBaseFragment;
import com.ralrotor.app.ui.fragment.obd.OBDFoundFragment;
import com.ralrotor.app.ui.fragment.obd.OBDMakeFragment;
import com.ralrotor.app.ui.fragment.obd.OBDModelFragment;
import com.ralrotor.app.ui.fragment.obd.OBDYearFragment;

public class OBDLocatorActivity extends TimedActivity implements OBDBaseFragment.OnFragmentInteractionListener {

    /**
     * This is stored in onCreate so that goToFragment can reuse it.
     */
    private FragmentManager fm;
    private String make;
    private String model;
    private String year;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_obd_locator);
        fm = getSupportFragmentManager();
        OBDMakeFragment makeFragment = new OBDMakeFragment();
        // The make fragment is the root and is not on the back stack. This runs on every onCreate,
        // including after recreation.
        fm.beginTransaction().replace(R.id.fragment_container, makeFragment).commit();
        // The result defaults to cancelled, so leaving before all three choices are made reports
        // no selection.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onMakeChosen(String make) {
        this.make = make;
        // Picking a new make invalidates the model and year, so the result drops back to cancelled
        // until they are chosen again.
        model = null;
        year = null;
        OBDBaseFragment fragment = OBDModelFragment.createInstance(make);
        goToFragment(fragment);
        updateResult();
    }

    @Override
    public void onModelChosen(String model) {
        this.model = model;
        year = null;
        OBDBaseFragment fragment = OBDYearFragment.createInstance(make,model);
        goToFragment(fragment);
        updateResult();
    }

    @Override
    public void onYearChosen(String year) {
        this.year = year;
        OBDBaseFragment fragment = OBDFoundFragment.createInstance(make,model,year);
        goToFragment(fragment);
        updateResult();
    }

    private void updateResult() {
        // TextUtils.isEmpty treats both null and "" as missing.
        if(TextUtils.isEmpty(make) || TextUtils.isEmpty(model) || TextUtils.isEmpty(year)) {
            setResult(RESULT_CANCELED);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("MAKE_SELECTION",make);
            resultIntent.putExtra("MODEL_SELECTION",model);
            resultIntent.putExtra("YEAR_SELECTION",year);
            setResult(RESULT_OK, resultIntent);
        }
    }

    private void goToFragment(OBDBaseFragment fragment) {
        // Unlike onCreate, this adds the step to the back stack, so Back returns to the previous
        // choice.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
