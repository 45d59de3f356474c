/*
 * Display settings screen with two switch rows, max brightness and auto night mode, both saved
 * through PreferencesManager. Tapping a row toggles its switch and then stores the new state. Auto
 * night mode can only be turned on when Play Services is up to date and location permission is
 * granted, and otherwise a dialog names what is missing. The title, back and close buttons come
 * from AbstractSettingsActivity.
 */
package com.ralrotor.app.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.ralrotor.app.PreferencesManager;
import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.firemarshal.PermissionManager;

public class DisplayPreferenceActivity extends AbstractSettingsActivity {
	private PreferencesManager prefManager;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set here, before the base onPostCreate looks up the header views.
		setContentView(R.layout.activity_display_preference);
		prefManager = PreferencesManager.getInstance(getApplicationContext());

		View maxBrightness = findViewById(R.id.max_brightness);
		SwitchCompat maxBrightnessSwitch = (SwitchCompat) findViewById(R.id.max_brightness_switch);
		View autoNightMode = findViewById(R.id.auto_night_mode);
		SwitchCompat autoNightModeSwitch = (SwitchCompat) findViewById(R.id.auto_night_mode_switch);

		maxBrightnessSwitch.setChecked(prefManager.isMaxBrightness());
		// Shown as off when the requirements are not met, even if the stored preference is on, and
		// the stored value is not changed here.
		autoNightModeSwitch.setChecked(areAutoNightModeRequirementsSatisfied() && prefManager.isAutoNightMode());

		maxBrightness.setOnClickListener(view -> {
			// The switch is toggled first so isChecked already reads the new state that gets
			// saved.
			maxBrightnessSwitch.toggle();
			prefManager.setMaxBrightness(maxBrightnessSwitch.isChecked());
		});

		autoNightMode.setOnClickListener(view -> {
            // Only turning on is checked, so turning off always works even when the requirements
            // are unmet.
            boolean turningOn = !autoNightModeSwitch.isChecked();
			if (turningOn && !areAutoNightModeRequirementsSatisfied()) {
				showAutoNightModeRequirementsNotSatisfiedDialog();
			} else {
				autoNightModeSwitch.toggle();
				prefManager.setAutoNightMode(autoNightModeSwitch.isChecked());
			}
		});
	}

	@Override public String getSettingsTitle() {
		return getResources().getString(R.string.display);
	}

	private void showAutoNightModeRequirementsNotSatisfiedDialog() {
		// If both are missing the message reads "Auto Night Mode requires you to install and
		// update Google Play Services and grant Location Permission.", and if only the permission
		// is missing it ends "to grant Location Permission.".
		StringBuilder message = new StringBuilder("Auto Night Mode requires you to ");
		boolean hasPlayServices = Util.isPlayServicesUpdated(getApplicationContext());
		boolean hasLocPerm = PermissionManager.hasLocationPermission(getApplicationContext());

		if (!hasPlayServices) {
			message.append("install and update Google Play Services");
		}

		if (!hasLocPerm) {
			// The joining " and " appears only when both requirements are missing.
			if (!hasPlayServices) {
				message.append(" and ");
			}
			message.append("grant Location Permission");
		}

		message.append('.');

		// The OK button only hands off to Util.shouldUpdatePlayServicesIfNeeded, and the switch
		// stays unchanged either way.
		new AlertDialog.Builder(this)
				.setTitle("Settings Changes Required")
				.setMessage(message.toString())
				.setPositiveButton(R.string.ok, (dialog1, which) ->
						Util.shouldUpdatePlayServicesIfNeeded(DisplayPreferenceActivity.this))
				.show();
	}

	/**
	 * Both checks are read fresh on each call, so a permission granted while the screen is open is
	 * seen on the next tap.
	 */
	private boolean areAutoNightModeRequirementsSatisfied() {
		boolean hasPlayServices = Util.isPlayServicesUpdated(getApplicationContext());
		boolean hasLocPerm = PermissionManager.hasLocationPermission(getApplicationContext());
		return hasPlayServices && hasLocPerm;
	}
}
