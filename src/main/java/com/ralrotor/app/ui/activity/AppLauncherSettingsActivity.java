package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.settings.AppLauncherChangeFragment;
import com.ralrotor.app.ui.fragment.settings.AppLauncherDelayFragment;
import com.ralrotor.app.ui.fragment.settings.AppLauncherSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.developer.AllAppLauncherFragment;

/**
 * Hosts the app launcher settings: the list of chosen launcher slots, the auto-off delay, and the
 * choice of app for one slot. The slot being changed is kept here, where the change fragments read
 * it; a change returns to the list.
 */
public class AppLauncherSettingsActivity extends TimedActivity
        implements AppLauncherChangeFragment.AppLauncherItemChangedListener {

    private static final String STATE_SELECTED_ITEM = "selectedItem";
    private static final String STATE_SELECTED_INDEX = "selectedItemIndex";

    private FragmentManager fm;
    private String selectedItem;
    private int selectedItemIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        fm = getSupportFragmentManager();

        if (savedInstanceState != null) {
            selectedItem = savedInstanceState.getString(STATE_SELECTED_ITEM);
            selectedItemIndex = savedInstanceState.getInt(STATE_SELECTED_INDEX);
        }
        // After recreation the fragment manager restores the shown fragment itself.
        if (fm.findFragmentById(R.id.fragment_container) == null) {
            fm.beginTransaction()
                    .replace(R.id.fragment_container, new AppLauncherSettingsFragment())
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString(STATE_SELECTED_ITEM, selectedItem);
        bundle.putInt(STATE_SELECTED_INDEX, selectedItemIndex);
    }

    /**
     * @return the launcher id in the slot being changed
     */
    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * @return the index of the slot being changed in the chosen launcher list
     */
    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }

    public void startAppLauncherDelayFragment() {
        ViewUtils.animateFragmentTransition(fm, new AppLauncherDelayFragment());
    }

    public void startAppLauncherChangeFragment(int index, String itemSelected) {
        selectedItemIndex = index;
        selectedItem = itemSelected;
        ViewUtils.animateFragmentTransition(fm, new AppLauncherChangeFragment());
    }

    public void startMoreAppLauncherItemsFragment() {
        ViewUtils.animateFragmentTransition(fm, AllAppLauncherFragment.createInstance());
    }

    /**
     * The choice is already saved by the fragment. Every pushed screen is popped so the list shows
     * the slot with its new app.
     */
    @Override
    public void onAppLauncherItemChanged(String itemSelected) {
        selectedItem = itemSelected;
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
