/*
 * Drives an intro step that tries to join a hub's Wi-Fi with credentials stored in the user's
 * account. On start it fetches the account's hubs, asks the hub manager for the selected BLE
 * device's SSID and matches it against those hubs. If that lookup fails, it matches a substring of
 * the BLE name instead, then hands SSID, password and BLE address to the hosting activity.
 * Outcomes with no hubs, no usable credentials, a failed account request or a rejected password
 * advance to the next display; other failures show a retry message whose button restarts the flow.
 * Both subscriptions are cancelled in onStop and started again in onStart.
 */
package com.ralrotor.app.ui.fragment.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.WiFiUtil;
import com.ralrotor.app.rest.AccountsClient;
import com.ralrotor.app.rest.HubRestInfo;
import com.ralrotor.app.rest.HubRsmBundle;
import com.ralrotor.app.ui.ViewUtils;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.RxUtil;
import com.ralrotor.firemarshal.hub.HubManager;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

/**
 * Needs a BleDeviceScan in its arguments under "selected_device"; build it with getInstance, or
 * onViewCreated throws.
 */
public class ConnectingFragment extends AbstractIntroFragment {
    private HubManager.BleDeviceScan bleDeviceScan;
    private TextView heading;
    private TextView content;
    private NextButtonView nextButtonView;

    /**
     * In-flight Rx subscriptions kept so onStop can cancel them; each new attempt overwrites the
     * field.
     */
    private Subscription getHubSsidSub;
    private Subscription getHubsSub;

    /**
     * Puts the device in the argument bundle, the same key onViewCreated reads back.
     */
    public static ConnectingFragment getInstance(HubManager.BleDeviceScan device) {
        Bundle args = new Bundle();
        args.putParcelable("selected_device", device);
        ConnectingFragment connectingFragment = new ConnectingFragment();
        connectingFragment.setArguments(args);
        return connectingFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_connecting_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared first so a missing bundle or missing entry reaches the throw below instead of
        // keeping an earlier device.
        bleDeviceScan = null;

        // Get the relevant bundled data and throw if we don't have it
        Bundle args = getArguments();
        if (args != null) {
            bleDeviceScan = args.getParcelable("selected_device");
        }

        if (bleDeviceScan == null) {
            throw new IllegalArgumentException("No selected device");
        }

        heading = (TextView) view.findViewById(R.id.heading);
        content = (TextView) view.findViewById(R.id.content);
        nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);

        // Once clicked, the button restores the connecting text and loading state, then reruns the
        // same account fetch as onStart.
        nextButtonView.setRetry();
        nextButtonView.setOnClickListener((v) -> {
            resetView();
            getHubsFromAccount();
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back after onStop reruns the whole check from the account
        // fetch.
        resetView();
        getHubsFromAccount();
    }

    @Nullable
    @Override
    public String getMovieAsset() {
        return null;
    }

    @Override
    public int getDisplayState() {
        return STATE_CONNECTING;
    }

    /**
     * Advances only when the hosting activity implements the listener; otherwise the call does
     * nothing and the view keeps its current state.
     */
    final void goToNext() {
        if (activity instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) activity).goToNextDisplay();
        }
    }

    /**
     * Tries to get the list of hubs registered to the user's account.
     */
    private void getHubsFromAccount() {
        AccountsClient ac = new AccountsClient(getContext());
        // Observed on the main thread because both callbacks end in view updates or in goToNext.
        getHubsSub = ac.getHubs()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (HubRsmBundle hubRsmBundle) -> {
                            Timber.d("RETROFIT - hub check completed");

                            // A null bundle, null array or empty array leaves nothing to match, so
                            // the step is skipped rather than reported; the error callback below
                            // treats a failed request the same way.
                            if (hubRsmBundle == null ||
                                    hubRsmBundle.getHubs() == null ||
                                    hubRsmBundle.getHubs().length == 0) {

                                Timber.d("RETROFIT - no hubs found for user");
                                goToNext();
                            } else {
                                attemptHubConnection(bleDeviceScan, hubRsmBundle.getHubs());
                            }
                        },
                        (Throwable throwable) -> {
                            Timber.e(throwable, "RETROFIT - hub check error");
                            goToNext();
                        }
                );
    }

    /**
     * Try attempt a local wifi connection
     *
     * @param selectedDevice hub being selected
     * @param hubRestInfos   hubs owned by user
     */
    private void attemptHubConnection(HubManager.BleDeviceScan selectedDevice,
                                      HubRestInfo[] hubRestInfos) {
        HubManager hubManager = HubManager.getSharedInstance(getContext());
        getHubSsidSub = hubManager.observeHubSsid(selectedDevice.device)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((String hubSsid) -> {
                    Timber.d("Retrieved ssid %s", hubSsid);
                    return Observable.just(findPasswordForMatchedSsid(hubRestInfos, hubSsid));
                })
                .onErrorResumeNext((Throwable throwable) ->
                        Observable.just(
                                findPasswordForMatchedBleName(hubRestInfos, selectedDevice.deviceName)))
                .subscribe((Pair<String, String> ssidPassword) -> {
                            // A null pair comes from the BLE-name fallback finding no hub, or from
                            // no substring being derived from the name.
                            if (ssidPassword != null) {
                                String ssid = ssidPassword.first;
                                String password = ssidPassword.second;
                                if (password == null) {
                                    Timber.d("RETROFIT - no password, continue");
                                    goToNext();
                                } else {
                                    startHubConnection(ssid, password, selectedDevice.getAddress());
                                }
                            } else {
                                Timber.d("RETROFIT - ssidPassword is null, continue");
                                goToNext();
                            }
                        },
                        (Throwable throwable) -> {
                            Timber.e(throwable, "Failed to retrieve hub ssid/password");
                            showGenericRetryError();
                        });
    }

    /**
     * Try to connect locally to a hub.  If a generic error occurs then the user will be prompted
     * with a retry error
     *
     * @param ssid      Wifi ssid
     * @param passcode  Wifi password
     * @param btleMac   Ble address
     */
    private void startHubConnection(String ssid, String passcode, String btleMac) {
        // Only an activity implementing BleConnectionController can connect; with any other
        // activity nothing is called and the loading state stays on.
        if (activity instanceof BleConnectionController) {
            ((BleConnectionController) activity).connectToConfiguredDevice(ssid, passcode, btleMac,
                    new OnConnectionCallback() {
                        @Override
                        public void onFailed(Throwable throwable) {
                            Timber.e(throwable, "RETROFIT - failed to connect to %s", btleMac);

                            // A stalled connection is treated as transient and offered as a retry,
                            // not skipped.
                            if (throwable instanceof HubManager.StalledConnectionException) {
                                showGenericRetryError();
                            } else if (throwable instanceof HubWifiManager.WifiException) {
                                HubWifiManager.WifiException wifiException =
                                        (HubWifiManager.WifiException) throwable;
                                // A rejected password means the stored credential is unusable, so
                                // the step is skipped; a missing network first checks whether the
                                // 5 GHz dialog applies.
                                switch (wifiException.getWifiExceptionReason()) {
                                    case "authenticationError":
                                        Timber.d("RETROFIT - bad password, continue");
                                        goToNext();
                                        break;
                                    case "targetWifiNotFound":
                                        // When the helper returns false the retry message shows at
                                        // once; when it shows the dialog, the message appears from
                                        // the dialog callback. With no activity attached, nothing
                                        // is shown.
                                        if (getActivity() != null &&
                                                !WiFiUtil.show5GhzWifiDialogIfNecessary(getActivity(), (dialog) ->
                                                        showGenericRetryError())) {
                                            showGenericRetryError();
                                        }

                                        break;
                                    default:
                                        showGenericRetryError();
                                        break;
                                }
                            } else {
                                showGenericRetryError();
                            }
                        }

                        @Override
                        public void onSuccess() {
                            Timber.d("RETROFIT - connected, skip ahead");
                            // A successful local connection also advances.
                            goToNext();
                        }
                    });
        }
    }

    // Return [wifi ssid, wifi password]
    private Pair<String, String> findPasswordForMatchedSsid(HubRestInfo[] hubRestInfos,
                                                            String ssid) {
        Timber.d("Looking for password with ssid");
        String password = null;
        for (HubRestInfo hub: hubRestInfos) {
            Timber.d("RETROFIT - compare %s vs %s", ssid, hub.wifiSsid);
            if (ssid.equals(hub.wifiSsid)) {
                Timber.d("RETROFIT - found wifi password");
                password = hub.wifiPassword;
                break;
            }
        }
        return new Pair<>(ssid, password);
    }

    /**
     * Matches by substring, not equality, and returns the hub's stored SSID rather than the
     * substring. If the substring were "ab12" and a hub's SSID "Hub-ab12", the result is
     * ("Hub-ab12", its password); it is null when no substring is derived or no hub contains it.
     */
    private @Nullable Pair<String, String> findPasswordForMatchedBleName(HubRestInfo[] hubRestInfos, @Nullable String bleName) {
        Timber.d("Looking for password with ble name %s", bleName);
        String wifiSsidSubstring = HubManager.getWiFiSsidSubstringFromBleHostname(bleName);
        Pair<String, String> ssidPassword = null;
        if (wifiSsidSubstring != null) {
            for (HubRestInfo hub: hubRestInfos) {
                Timber.d("RETROFIT - compare %s vs %s", wifiSsidSubstring, hub.wifiSsid);
                if (hub.wifiSsid.contains(wifiSsidSubstring)) {
                    Timber.d("RETROFIT - found wifi password");
                    ssidPassword = new Pair<>(hub.wifiSsid, hub.wifiPassword);
                    break;
                }
            }
        }
        return ssidPassword;
    }

    @Override
    public void onPerformEntranceAnimation() {
        // Heading and content bounce in from the right, each with its own value.
        ViewUtils.bounceInViewsFromRight(
                new ViewUtils.BounceView(heading, 250),
                new ViewUtils.BounceView(content, 350));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling on stop keeps callbacks from reaching views of a stopped fragment; onStart
        // begins fresh requests.
        getHubsSub = RxUtil.safeUnSubscribe(getHubsSub);
        getHubSsidSub = RxUtil.safeUnSubscribe(getHubSsidSub);
    }

    /**
     * Single message used by every failure path that offers a retry rather than skipping ahead.
     */
    final void showGenericRetryError() {
        showRetryError(R.string.ota_not_going_through_head,
                R.string.ota_not_going_through_content_3);
    }

    private void showRetryError(@StringRes int title, @StringRes int msg) {
        heading.setText(title);
        content.setText(msg);
        // Turns off the loading state that resetView turned on before the attempt.
        nextButtonView.setLoading(false);
    }

    private void resetView() {
        // Restores the connecting text with the device name and shows loading before each attempt;
        // it relies on onViewCreated having set bleDeviceScan and the views.
        heading.setText(getString(R.string.connecting_title, bleDeviceScan.deviceName));
        nextButtonView.setLoading(true);
        content.setText(R.string.connecting_content);
    }
}
