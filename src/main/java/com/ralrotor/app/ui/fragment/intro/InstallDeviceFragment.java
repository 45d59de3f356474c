/*
 * An intro screen that finds a hub over BLE and connects to it through the host activity. A device
 * can arrive preselected in the arguments. Otherwise onStart scans and keeps the first
 * unconfigured device reported. Tapping OK connects straight away when a device is known. If none
 * is known yet, it marks scanning and starts a timer: a scan result that arrives in time triggers
 * the connect, and a timer that expires shows a no-hub dialog. Two atomic flags ignore repeat taps
 * until resetOkButton clears them.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.activity.HelpActivity;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class InstallDeviceFragment extends AbstractIntroFragment {

  /**
   * Seconds the OK button waits for a scan result before resetting and showing the no-hub dialog.
   */
  private static final int SCAN_TIMER_S = 10;

  /**
   * Optional callbacks on the host activity; every call site checks instanceof, so a host lacking
   * them simply ignores these actions.
   */
  public interface InstallDeviceViewInteraction {
    void startFindOBDActivity();
    void showBleConnectionError();
  }

  private View okButton;
  private View okButtonText;
  private View loading;

  private Subscription scanTimerSubscription;
  private Subscription unConfiguredHubBleScanSubscription;
  /**
   * Null means no device is known yet, which sends an OK tap down the scan-and-wait path instead
   * of connecting.
   */
  private HubManager.BleDeviceScan selectedDevice = null;
  /**
   * Set when OK starts a connect; cleared only in resetOkButton, which runs in onStart or after a
   * failed connection.
   */
  private final AtomicBoolean isConnecting = new AtomicBoolean(false);
  /**
   * Set when OK is tapped before any device is known; the scan subscriber connects only while this
   * is true.
   */
  private final AtomicBoolean isScanning = new AtomicBoolean(false);
  
  private HubManager hubManager;

  /**
   * The key written here is the one onViewCreated reads back; passing null leaves selectedDevice
   * null, so the screen scans instead.
   */
  public static InstallDeviceFragment createInstance(HubManager.BleDeviceScan bleDeviceScan) {
    InstallDeviceFragment installDeviceFragment = new InstallDeviceFragment();
    Bundle args = new Bundle();
    args.putParcelable("selected_device", bleDeviceScan);
    installDeviceFragment.setArguments(args);
    return installDeviceFragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.intro_fragment_install_device, container, false);
  }

  @Override
  public void onPerformEntranceAnimation() {
    View heading = getView().findViewById(R.id.heading);
    View content = getView().findViewById(R.id.content);
    View okButton = getView().findViewById(R.id.intro_ok_button);
    View locateObd = getView().findViewById(R.id.locate_obd);

    // Delays rise from 250 to 550 ms in 100 ms steps, so the four views bounce in one after
    // another in the order listed.
    ViewUtils.bounceInViewsFromRight(
        new ViewUtils.BounceView(heading, 250),
        new ViewUtils.BounceView(content, 350),
        new ViewUtils.BounceView(okButton, 450),
        new ViewUtils.BounceView(locateObd, 550)
    );
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    hubManager = HubManager.getSharedInstance(getContext());
    Bundle args = getArguments();
    if (args != null) {
      selectedDevice = args.getParcelable("selected_device");
    }
    ImageView helpButton = (ImageView) view.findViewById(R.id.right_button_iv);
    helpButton.setImageResource(R.drawable.ic_support);
    helpButton.setVisibility(View.VISIBLE);
    helpButton.setOnClickListener(v -> onHelpLinkClicked());

    okButton = view.findViewById(R.id.intro_ok_button);
    okButtonText = view.findViewById(R.id.intro_ok_text);
    loading = view.findViewById(R.id.loading);
    TextView linkTextView = (TextView) view.findViewById(R.id.content);
    linkTextView.setText(Html.fromHtml(getString(R.string.intro_content_02)));

    view.findViewById(R.id.locate_obd).setOnClickListener(v -> {
      if(activity instanceof InstallDeviceViewInteraction) {
        ((InstallDeviceViewInteraction) activity).startFindOBDActivity();
      }
    });

    okButton.setOnClickListener(v -> {
      if(selectedDevice == null) {
        // compareAndSet turns further taps during the wait into no-ops until resetOkButton clears
        // the flag.
        if(isScanning.compareAndSet(false, true)) {
          startScanTimer();
        }
      } else {
        // Same guard for the connect path, so a second tap cannot start a second connection.
        if(isConnecting.compareAndSet(false, true)) {
          initiateConnect();
          okButtonLoading();
        }
      }
    });

  }

  @Override
  public void onStart() {
    super.onStart();
    // Restores the idle button and clears both flags each time the screen starts again.
    resetOkButton();
    if(selectedDevice == null) {
      // Scanning happens only when no device was passed in through the arguments.
      this.hubManager.startScanningBleDevices();
      HubManager hubManager = HubManager.getSharedInstance(getContext());
      // first() delivers at most one emission: the first non-empty set, reduced to its first
      // device.
      unConfiguredHubBleScanSubscription = hubManager.observeUnConfiguredScannedBleDevices()
          .filter(o -> o != null && o.size() > 0)
          .map(o -> o.iterator().next())
          .first()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(o -> {
              if(!isConnecting.get()) {
                // don't change your mind while you're connecting
                selectedDevice = o;
              }
              
              // The user already tapped OK and is waiting, so connect now; initiateConnect also
              // cancels the timer, which keeps the no-hub dialog from appearing.
              if(isScanning.get()) {
                selectedDevice = o;
                initiateConnect();
              }
              // No further results will be delivered after first(), so the scan is stopped.
              hubManager.stopScanningBleDevices();
            }
          , throwable -> {
            Timber.e(throwable, "Failed to observe unconfigured scan ble devices");
          });
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    hubManager.stopScanningBleDevices();
    // Drops both subscriptions so neither a scan result nor the timer acts on the stopped
    // fragment.
    unConfiguredHubBleScanSubscription = RxUtil.safeUnSubscribe(unConfiguredHubBleScanSubscription);
    scanTimerSubscription = RxUtil.safeUnSubscribe(scanTimerSubscription);
  }

  @Nullable
  @Override
  public String getMovieAsset() {
    return "mp4/install.mp4";
  }

  @Override
  public int getDisplayState() {
    return STATE_INSTALL_DEVICE;
  }

  private void resetOkButton() {
    okButton.setEnabled(true);
    okButton.setBackgroundResource(R.color.colorPrimary);
    okButtonText.setVisibility(View.VISIBLE);
    loading.setVisibility(View.GONE);
    isConnecting.set(false);
    isScanning.set(false);
  }

  private void okButtonLoading() {
    okButton.setEnabled(false);
    okButton.setBackgroundResource(R.color.resume_video_color);
    okButtonText.setVisibility(View.GONE);
    loading.setVisibility(View.VISIBLE);
  }

  private void onHelpLinkClicked() {
    Intent helpIntent = new Intent(getContext(), HelpActivity.class);
    startActivity(helpIntent);
  }

  /**
   * Cancels any earlier timer first, so only one timeout can fire.
   */
  private void startScanTimer() {
    okButtonLoading();
    scanTimerSubscription = RxUtil.safeUnSubscribe(scanTimerSubscription);
    scanTimerSubscription = Observable.timer(SCAN_TIMER_S, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(aLong -> {
          // Reaching here means no scan result triggered initiateConnect within SCAN_TIMER_S
          // seconds.
          resetOkButton();
          showNoHubFoundError();
        });
  }

  private void initiateConnect() {
    // Cancels a pending timeout so the no-hub dialog cannot pop up while a connection is under
    // way.
    scanTimerSubscription = RxUtil.safeUnSubscribe(scanTimerSubscription);
    if(activity instanceof BleConnectionController) {
      ((BleConnectionController)activity).connectToUnConfiguredDevice(selectedDevice, new OnConnectionCallback() {
        @Override
        public void onFailed(Throwable throwable) {
          Timber.e(throwable, "Failed to connect to %s", selectedDevice.getAddress());
          // Re-enables the button and clears both flags so the user can tap OK to try again.
          resetOkButton();
          if(activity instanceof InstallDeviceViewInteraction) {
            ((InstallDeviceViewInteraction)activity).showBleConnectionError();
          }
        }

        @Override
        public void onSuccess() {
          // On success the button keeps its loading look; the host moves on to the next display.
          if(activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).goToNextDisplay();
          }
        }
      });
    }
  }

  private void showNoHubFoundError() {
    Context context = getContext();
    // Context is null once the fragment is detached, for example when the timer fires after
    // leaving; the dialog is then skipped.
    if(context != null) {
      new AlertDialog.Builder(context)
          .setTitle(R.string.pearl_rearvision_missing)
          .setMessage(R.string.pearl_rearvision_mission_msg)
          .setPositiveButton(R.string.ok, (dialog, which) -> {
            // nothing to do
          }).show();
    }
  }
}
