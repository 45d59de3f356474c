/*
 * Shows details of one hub: stored firmware numbers, the hub name and passcode passed as
 * arguments, and a live battery level. createInstance packs the arguments, and onViewCreated reads
 * them back, throwing if no hub uuid is present. While the fragment is started, a subscription to
 * the hub's info updates the battery icon and percent, clamped to 0–100, and logs the raw and
 * clamped values to analytics; before the first update and after an error the battery shows as
 * unavailable. The passcode is masked on each start, and tapping it reveals it and copies it to
 * the clipboard.
 */
package com.ralrotor.app.ui.fragment.settings.about;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotor.app.Analytics;
import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.activity.AboutSettingsActivity;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.InstallationIdentifier;
import com.ralrotor.firemarshal.PreferencesManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;
import com.ralrotor.firemarshal.hub.HubVersion;

import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Displays information about the current Hub
 */
public class AboutSettingsFragment extends AbstractSettingsFragment {

  /**
   * Argument keys written by createInstance and read back in onViewCreated and getSettingsTitle.
   */
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_HUB_UUID = "hub_uuid";
  private static final String EXTRA_HUB_NAME = "hub_name";
  private static final String EXTRA_HUB_PASSCODE = "hub_passcode";

  private ImageView batteryIcon;
  private TextView batteryPercentTv;
  private TextView appInfo;
  private TextView passcodeText;

  private PreferencesManager prefManager;
  private Subscription summarySubscription;
  private String hubUuid;
  private String hubName;
  /**
   * Application context taken in onViewCreated; preferences, clipboard, toast and installation id
   * all use it rather than the fragment's context.
   */
  private Context appContext;

  /**
   * Minimum parameters necessary to build a new About Settings Fragment
   *
   * @param title page title
   * @param hubUuid hub uuid must be set
   * @return create a new instance
   */
  public static AboutSettingsFragment createInstance(String title, String hubUuid,
      String hubName, String passcode) {
    // Every value goes into the arguments bundle, which the framework keeps across fragment
    // recreation, instead of into fields.
    AboutSettingsFragment aboutSettingsFragment = new AboutSettingsFragment();
    Bundle args = new Bundle();
    args.putString(EXTRA_TITLE, title);
    args.putString(EXTRA_HUB_UUID, hubUuid);
    args.putString(EXTRA_HUB_NAME, hubName);
    args.putString(EXTRA_HUB_PASSCODE, passcode);
    aboutSettingsFragment.setArguments(args);
    return aboutSettingsFragment;
  }

  @Override @Nullable
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_about_settings, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    appContext = this.getContext().getApplicationContext();
    String passcode = null;

    Bundle args = getArguments();
    if (args != null) {
      hubUuid = args.getString(EXTRA_HUB_UUID);
      hubName = args.getString(EXTRA_HUB_NAME);
      passcode = args.getString(EXTRA_HUB_PASSCODE);
    }
    // Precondition: missing arguments or a missing uuid fail here, when the view is created, not
    // at construction.
    if (hubUuid == null) {
      throw new IllegalArgumentException(
          String.format("%s must be passed a hub uuid", AboutSettingsFragment.class.getSimpleName()));
    }

    prefManager = PreferencesManager.getInstance(appContext);

    TextView rsmFwText = (TextView) view.findViewById(R.id.rsm_fw);
    TextView hubFwText = (TextView) view.findViewById(R.id.hub_fw);
    passcodeText = (TextView) view.findViewById(R.id.passcode_text);
    TextView wifiTextView = (TextView) view.findViewById(R.id.wifi_name_tv);
    View connectAnotherPhone = view.findViewById(R.id.connect_another_phone);
    batteryIcon = (ImageView) view.findViewById(R.id.battery_icon);
    batteryPercentTv = (TextView) view.findViewById(R.id.battery_percentage);

    String rsmFw = getString(R.string.unavailable);
    HubVersion rsmFwVersion = prefManager.getRsmFirmwareVersion(hubUuid);
    // A stored version number of 0 is treated like a missing one, so the field shows the
    // unavailable text.
    if (rsmFwVersion != null && rsmFwVersion.number != 0) {
      rsmFw = String.valueOf(rsmFwVersion.number);
    }

    String hubFw = getString(R.string.unavailable);
    HubVersion hubFwVersion = prefManager.getHubFirmwareVersion(hubUuid);
    if (hubFwVersion != null && hubFwVersion.number != 0) {
      hubFw = String.valueOf(hubFwVersion.number);
    }

    rsmFwText.setText(rsmFw);
    hubFwText.setText(hubFw);

    wifiTextView.setText(hubName);
    passcodeText.setText(passcode);

    connectAnotherPhone.setOnClickListener(v -> {
      Activity activity = getActivity();
      // The button only acts when the host is AboutSettingsActivity; in any other activity the tap
      // does nothing.
      if (activity instanceof AboutSettingsActivity) {
        ((AboutSettingsActivity) activity).showConnectAnotherPhone();
      }
    });

    // If the user clicks the passcode keep the passcode visible and copy text to clipboard.
    passcodeText.setOnClickListener((ev) -> showPassword(true));

    appInfo = (TextView) view.findViewById(R.id.appInfo);
    appInfo.setVisibility(View.GONE);
  }

  @Override public void onStart() {
    super.onStart();

    // The battery shows as unavailable until the first hub info arrives, since the subscription
    // below updates it asynchronously.
    setBatteryPreferenceUnavailable();

    // passing the hub uuid is NOT nullable, otherwise throw exception
    subscribeToSummaryEvents();
    // Masks the passcode on each start, even if it was revealed before the fragment stopped.
    showPassword(false);
  }

  @Override public void onStop() {
    super.onStop();
    // Stops battery updates while not visible; onStart subscribes again.
    summarySubscription = RxUtil.safeUnSubscribe(summarySubscription);
  }

  @Override public String getSettingsTitle() {
    Bundle args = getArguments();
    String title = getString(R.string.about);
    if (args != null) {
      // The default title is used when the title argument is missing.
      title = args.getString(EXTRA_TITLE, title);
    }
    return title;
  }

  private void subscribeToSummaryEvents() {
    // Looks up the hub by uuid, then switches to its combined hub and RSM info stream; each
    // emission is handled on the main thread.
    summarySubscription = HubManager.getSharedInstance(getContext().getApplicationContext())
        .getHubByUuid(hubUuid)
        .flatMap(hub -> hub.getHubAndRsmInfo())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(hubRsmInfo -> {
          // update UI
          int clampedBatterySoc;
          // Example: a reading of 105 shows as 100%, and -3 shows as 0%; analytics get both the
          // clamped and the raw value.
          int battCharge = hubRsmInfo.rsmBatteryStateOfCharge;
          if (battCharge < 0) {
            clampedBatterySoc = 0;
          } else if (battCharge > 100) {
            clampedBatterySoc = 100;
          } else {
            clampedBatterySoc = battCharge;
          }
          setBatteryPreferenceSummary(clampedBatterySoc);

          // analytics
          Analytics.logBatteryLevelEvent(clampedBatterySoc,
              battCharge,
              hubRsmInfo.rsmBatteryVoltage,
              hubRsmInfo.rsmBatteryCurrent);
        }, throwable -> {
          // On any error the battery goes back to unavailable and the subscription ends until the
          // next onStart.
          setBatteryPreferenceUnavailable();
          Timber.w("Failed to fetch Hub info %s", throwable.getMessage());
        });
  }

  private void setBatteryPreferenceUnavailable() {
    batteryIcon.setImageResource(R.drawable.ic_set_battery_uk);
    batteryPercentTv.setText(R.string.unavailable);
  }

  /**
   * Sets the summary of the battery preference with the percentage of SOC
   *
   * @param batteryCharge percent left in the battery
   */
  private void setBatteryPreferenceSummary(int batteryCharge) {
    Timber.d("setting icon and text for battery charge %s", batteryCharge);
    // Example: a charge of 57 shows as "57%", and the icon is chosen from the same clamped value.
    batteryPercentTv.setText(batteryCharge + "%");
    batteryIcon.setImageResource(ViewUtils.getBatteryIconForCharge(batteryCharge));
  }

  /**
   * Displays the password on the UI and saves it to the clipboard.
   *
   * @param shouldDisplay True to show it to the user and save it to the clipboard. False to hide it.
   */
  private void showPassword(boolean shouldDisplay) {
    if (shouldDisplay) {
      // Disable keyboard on the passcode preference.
      passcodeText.setInputType(InputType.TYPE_NULL);
      passcodeText.setKeyListener(null);

      // Clip label is the hub name with "Passcode" appended directly, e.g. a hub named Home gives
      // "HomePasscode".
      String label = hubName + "Passcode";
      ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText(label, passcodeText.getText());
      // Copies the text the view currently shows, which is the passcode argument set in
      // onViewCreated.
      clipboard.setPrimaryClip(clip);

      Toast.makeText(appContext, R.string.passcode_copied_to_clipboard, Toast.LENGTH_LONG).show();

    } else {
      // Password variation masks the characters on screen.
      passcodeText.setInputType(
          InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
  }

  public void setAppInfo(HubVersion hubVer, HubVersion rsmVer) {
    String versionName = "release.218";
    // Each version string is its branch and number joined by a dot.
    String hubVersion = hubVer.branch + "." + hubVer.number;
    String rsmVersion = rsmVer.branch + "." + rsmVer.number;
    // Locale.US keeps the formatting the same whatever the device locale; serial numbers come from
    // preferences under this fragment's hub uuid.
    String versionInfo = String.format(Locale.US,
        "Hub S/N: %s\nHub FW: %s\nRSM S/N: %s\nRSM FW: %s\ndeviceUUID: %s",
        prefManager.getHubSerialNumber(hubUuid),
        hubVersion,
        prefManager.getRsmSerialNumber(hubUuid),
        rsmVersion,
        InstallationIdentifier.getUuid(appContext));
    String appInfoStr = "APP: " + versionName + "\n" + versionInfo;
    Timber.d("appInfo \n%s", appInfoStr);
    // Only sets the text; the view was set to GONE in onViewCreated and its visibility is not
    // changed here.
    appInfo.setText(appInfoStr);
  }
}
