/*
 * Runs a developer test that checks whether the primary hub's Bluetooth LE advertisements can be
 * seen. The button toggles between starting and stopping. Starting looks up the primary hub, runs
 * an unfiltered low-latency scan whose callback matches the hub's MAC address, and arms a timeout
 * timer. Whichever comes first, a match or the timeout, reports the outcome and stops the scan.
 * The flags isScanning and foundDevice are shared by the button, the callback and the timer, and
 * onStop cancels both subscriptions and stops scanning.
 */
package com.ralrotor.app.ui.fragment.settings.developer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrotor.app.R;
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment;
import com.ralrotor.firemarshal.PermissionManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class BleAdvertisingTestFragment extends AbstractSettingsFragment {
  /**
   * The timer fires after this many seconds but reports failure only if no match has arrived and
   * the scan is still running.
   */
  private static final int SCAN_BLE_TIMEOUT_S = 10;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ble_advertising_test, container, false);
  }

  private Subscription timeoutSub;
  private Subscription findPrimaryHubSub;

  private BluetoothAdapter bluetoothAdapter;
  private BluetoothLeScanner bleScanner;

  private Button scanButton;
  private TextView foundBleTextView;
  private ProgressBar progressBar;

  /**
   * Decides what the button does and gates the timeout report.
   */
  private boolean isScanning;
  /**
   * Set by a match so that a later timeout leaves the found result on screen.
   */
  private boolean foundDevice;

  /**
   * Created once, on the first scan that starts, then reused, so stopScan receives the same
   * instance that startScan registered.
   */
  private ScanCallback hubScanCallback;

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    scanButton = (Button) view.findViewById(R.id.scan_button);
    foundBleTextView = (TextView) view.findViewById(R.id.found_ble_text);
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

    scanButton.setOnClickListener(v -> {
      if (isScanning) {
        stopScanning();
      } else {
        startScan();
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    resetViews();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The lookup and the timer are cancelled before stopping, so neither can fire after the
    // fragment stops; stopScanning runs even when no scan was started.
    findPrimaryHubSub = RxUtil.safeUnSubscribe(findPrimaryHubSub);
    timeoutSub = RxUtil.safeUnSubscribe(timeoutSub);
    stopScanning();
  }

  @Override
  public String getSettingsTitle() {
    return getString(R.string.ble_advertising_test);
  }

  private void startScan() {
    foundDevice = false;
    // enable() returns before the adapter is on, which is why the hub callback checks again.
    if (!bluetoothAdapter.isEnabled()) {
      Toast.makeText(getContext(), "Bluetooth was disabled. Enabling now", Toast.LENGTH_LONG).show();
      bluetoothAdapter.enable();
    }
    // Without location permission, no hub lookup or scan is started.
    if (!PermissionManager.hasLocationPermission(getContext())) {
      Toast.makeText(getContext(), "No Location Permission. Please enable in settings", Toast.LENGTH_LONG).show();
    } else {
      RxUtil.safeUnSubscribe(findPrimaryHubSub);
      findPrimaryHubSub = HubManager.getSharedInstance(getContext()).getPrimaryHub()
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(hub -> {
            // If the hub arrives before the adapter is on, nothing starts and isScanning stays
            // false, so the next press tries again.
            if (!bluetoothAdapter.isEnabled()) {
              Toast.makeText(getContext(), "Bluetooth is still turning on. Please try again", Toast.LENGTH_LONG).show();
              return;
            }
            progressBar.setVisibility(View.VISIBLE);
            foundBleTextView.setVisibility(View.INVISIBLE);
            scanButton.setText("Stop Scan");
            isScanning = true;
            if (bleScanner == null) {
              bleScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            if (hubScanCallback == null) {
              hubScanCallback = new HubScanCallback(hub.btleMac, this);
            }
            // The empty filter list passes every nearby advertisement to the callback, which does
            // its own MAC matching.
            bleScanner.startScan(new ArrayList<>(), getScanSettings(), hubScanCallback);
            // Report a failure if the hub has not been seen before the timeout
            RxUtil.safeUnSubscribe(timeoutSub);
            timeoutSub = Observable.timer(SCAN_BLE_TIMEOUT_S, TimeUnit.SECONDS)
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .subscribe(time -> {
                                        // Example: a match at 4 s sets foundDevice and clears
                                        // isScanning, so the 10 s tick does nothing; with no
                                        // match, the tick prints the failure and stops.
                                        if (!foundDevice && isScanning) {
                                          foundBleTextView.setVisibility(View.VISIBLE);
                                          foundBleTextView.setText("Failed to find device " + hub.btleMac);
                                          stopScanning();
                                        }
                                      });
          });
    }
  }

  private void setScanResult(ScanRecord scanRecord) {
    foundBleTextView.setVisibility(View.VISIBLE);
    // The result may have no scan record, so a generic message is shown instead.
    if (scanRecord != null) {
      foundBleTextView.setText("Found " + scanRecord.getDeviceName());
    } else {
      foundBleTextView.setText("Found Device");
    }
  }

  /**
   * The callback is non-null only after a scan has started, and by then bleScanner has also been
   * set.
   */
  private void stopScanning() {
    if (hubScanCallback != null) {
      bleScanner.stopScan(hubScanCallback);
    }
    isScanning = false;
    progressBar.setVisibility(View.INVISIBLE);
    scanButton.setText("Start Scan");
  }

  private void resetViews() {
    foundDevice = false;
    progressBar.setVisibility(View.INVISIBLE);
    foundBleTextView.setVisibility(View.INVISIBLE);
    scanButton.setText("Start Scan");
  }

  private ScanSettings getScanSettings() {
    return new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
  }

  /**
   * foundDevice is set before stopping, so the pending timeout sees the success.
   */
  private void onFoundResult(ScanRecord scanRecord) {
    foundDevice = true;
    setScanResult(scanRecord);
    stopScanning();
  }

  /**
   * Static, holding only a weak reference, so an active scan does not keep the fragment strongly
   * reachable.
   */
  private static class HubScanCallback extends ScanCallback {
    private String macAddress;
    private WeakReference<BleAdvertisingTestFragment> bleAdvertisingTestFragmentWeakReference;

    HubScanCallback(String macAddress, BleAdvertisingTestFragment bleAdvertisingTestFragment) {
      this.macAddress = macAddress;
      bleAdvertisingTestFragmentWeakReference = new WeakReference<>(bleAdvertisingTestFragment);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // Compares the addresses as exact strings; Objects.equals tolerates a null hub address
      // without throwing.
      if (Objects.equals(macAddress, result.getDevice().getAddress())) {
        // If the fragment has already been collected, the result is dropped.
        if (bleAdvertisingTestFragmentWeakReference.get() != null) {
          bleAdvertisingTestFragmentWeakReference.get().onFoundResult(result.getScanRecord());
        }
      }
    }
  }
}
