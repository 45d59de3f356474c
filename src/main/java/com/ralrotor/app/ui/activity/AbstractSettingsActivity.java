/*
 * Base class that gives settings screens a shared header. After the subclass has set its content
 * in onCreate, onPostCreate fills the title from getSettingsTitle and wires the back and close
 * buttons. Each button finishes the activity with a result code that tells the caller to keep or
 * close settings.
 */
package com.ralrotor.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;

public abstract class AbstractSettingsActivity extends TimedActivity {
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Every subclass layout must contain settingsTitle, backButton and closeButton, or
		// findViewById returns null and these calls throw.
		TextView settingsTitle = (TextView) findViewById(R.id.settingsTitle);
		settingsTitle.setText(getSettingsTitle());

		ImageView backButton = (ImageView) findViewById(R.id.backButton);
		backButton.setOnClickListener(view -> setResultForCallingActivity(SettingsPreferenceActivity.KEEP_SETTINGS));

		ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(view -> setResultForCallingActivity(SettingsPreferenceActivity.CLOSE_SETTINGS));
	}

	private void setResultForCallingActivity(int resultCode) {
		setResult(resultCode, new Intent());
		finish();
	}

	public abstract String getSettingsTitle();
}
