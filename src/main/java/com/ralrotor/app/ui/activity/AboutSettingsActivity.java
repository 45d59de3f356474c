/*
 * Shows the About settings screen and picks its first fragment from the hubs the shared HubManager
 * reports. On a fresh start it subscribes to all hubs on the main thread. More than one hub shows
 * a list fragment, exactly one goes straight to that hub's details, and none leaves the container
 * empty. The subscription is kept so onDestroy can cancel it, and the public show methods let
 * fragments move on to later screens.
 */
package com.ralrotor.app.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.fragment.settings.about.AboutListFragment;
import com.ralrotor.app.ui.fragment.settings.about.AboutSettingsFragment;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment1;
import com.ralrotor.app.ui.fragment.settings.about.ConnectAnotherPhoneFragment2;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class AboutSettingsActivity extends TimedActivity {
	private FragmentManager fm;
	private Subscription hubSubscription;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		fm = getSupportFragmentManager();

		// Hubs are only queried when the container is empty, because after a recreate the fragment
		// manager has already restored the fragment that was showing.
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		if (fragment == null) {
			hubSubscription = HubManager.getSharedInstance(getApplicationContext())
				.getAllHubs()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(hubList -> {
						// For example, two hubs show the list, one hub shows details for
						// hubList.get(0) with no animation, and an empty list shows nothing.
						if (hubList.size() > 1) {
							showMultiHubFragment();
						} else if (!hubList.isEmpty()) {
							showSingleHubFragment(getString(R.string.about), hubList.get(0), false);
						}
					});
		}
	}

	@Override protected void onDestroy() {
		// hubSubscription stays null when a fragment was restored, hence the check, and
		// unsubscribing stops a late emission from committing fragments after destroy.
		if (hubSubscription != null) {
			hubSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	/**
	 * Builds the details fragment from the hub's beacon UUID and Wi-Fi credentials. With backstack
	 * true it goes through ViewUtils.animateFragmentTransition, and otherwise it replaces the
	 * container directly with commitAllowingStateLoss, which does not throw if state was already
	 * saved.
	 */
	public void showSingleHubFragment(String name, HubManager.Hub hub, boolean backstack) {
		Fragment fragment =
			AboutSettingsFragment.createInstance(name, hub.bleBeaconUuid, hub.wifiSsid, hub.wifiPassword);

		if (backstack) {
			ViewUtils.animateFragmentTransition(fm, fragment);
		} else {
			fm.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
		}
	}

	private void showMultiHubFragment() {
		fm.beginTransaction().replace(R.id.fragment_container, new AboutListFragment()).commitAllowingStateLoss();
	}

    public void showConnectAnotherPhone() {
        ViewUtils.animateFragmentTransition(fm, new ConnectAnotherPhoneFragment1());
    }

    public void showConnectAnotherPhone2() {
        ViewUtils.animateFragmentTransition(fm, new ConnectAnotherPhoneFragment2());
    }
}
