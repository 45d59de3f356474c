/*
 * Collects a Wi-Fi network name and passcode and asks the shared HubManager to connect a hub to
 * that network, tagged with the selected BLE device's address. The arguments supply that device
 * and a detected network name used to prefill the field. Next stays hidden until the passcode has
 * eight characters; pressing it checks again, shows loading and subscribes to the connection, then
 * reports success to the host listener or shows an error. Underlines are grey normally and tomato
 * on passcode errors, and clearErrors resets both the message and the colour.
 */
package com.ralrotor.app.ui.fragment.ble_error;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.app.Util;
import com.ralrotor.app.ui.view.NextButtonView;
import com.ralrotor.firemarshal.HubWifiManager;
import com.ralrotor.firemarshal.hub.HubManager;

import java.util.UUID;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import timber.log.Timber;

public class EnterSsidPasswordFragment extends AbstractBleErrorFragment {

    private EditText ssidEditText;
    private EditText passcodeEditText;
    private NextButtonView nextButtonView;
    private TextView errorTextView;
    /**
     * Read from the "selected_device" argument; when absent it stays null, and the Next handler
     * sends a random UUID instead of an address.
     */
    private HubManager.BleDeviceScan selectedDevice;
    private int tomatoColor;
    private int greyColor;
    private String scannedSsid;
    private HubManager hubManager;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_ssid_password, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both arguments are optional: with no bundle, the device stays null and the SSID field
        // starts empty.
        Bundle args = getArguments();
        if (args != null) {
            selectedDevice = args.getParcelable("selected_device");
            scannedSsid = args.getString(EXTRA_DETECTED_SSID);
        }

        tomatoColor = getResources().getColor(R.color.tomato);
        greyColor = getResources().getColor(R.color.grey_text);
        hubManager = HubManager.getSharedInstance(this.getContext());

        nextButtonView = (NextButtonView) view.findViewById(R.id.btn_next);
        nextButtonView.setVisibility(View.GONE);
        ssidEditText = (EditText) view.findViewById(R.id.input_ssid);
        passcodeEditText = (EditText) view.findViewById(R.id.input_passcode);
        errorTextView = (TextView) view.findViewById(R.id.input_error);
        // mutate gives each field its own drawable state, so tinting one underline does not also
        // tint others that share the same background.
        ssidEditText.getBackground().mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
        passcodeEditText.getBackground().mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);

        if (!TextUtils.isEmpty(scannedSsid)) {
            ssidEditText.setText(scannedSsid);
        }

        // Only a tap on the SSID field clears errors; typing in it does not, unlike the passcode
        // field below.
        ssidEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearErrors();
            }
        });
        passcodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearErrors();
                // Runs on every change, so animateVisibility is called again on each keystroke
                // while the passcode has eight or more characters.
                if (validatePasscode()) {
                    nextButtonView.animateVisibility();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        nextButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.closeKeyboard(getActivity());
                clearErrors();

                final String btleMac;
                // With no selected device, a random UUID string goes in the slot that otherwise
                // carries the device address.
                if (selectedDevice == null) {
                    btleMac = UUID.randomUUID().toString();
                } else {
                    btleMac = selectedDevice.getAddress();
                }

                // validate password len
                if (validatePasscode()) {
                    nextButtonView.setLoading(true);
                    // observeOn moves both callbacks onto the main thread, where they touch views.
                    hubManager.connectToHubWiFi(ssidEditText.getText().toString(), passcodeEditText.getText().toString(),
                            btleMac)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<HubManager.Hub>() {
                                @Override
                                public void call(HubManager.Hub hub) {
                                    Timber.d("Successfully connected to hub %s", hub);
                                    // listener is nulled in onDetach, so success is reported only
                                    // while the fragment is attached.
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                    nextButtonView.setLoading(false);
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    Timber.e("Failed to connect to hub");
                                    // getString in showHubConnectError needs an attached fragment;
                                    // when detached, no error is shown and the loading state is
                                    // left as it is.
                                    if (getActivity() != null) {
                                        showHubConnectError(throwable);
                                        nextButtonView.setLoading(false);
                                    }
                                }
                            });
                } else {
                    // An invalid passcode at submit shows the passcode message and turns its
                    // underline tomato; no request is made.
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(R.string.passcode_error);
                    passcodeEditText.getBackground().mutate().setColorFilter(tomatoColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
        });
    }

    private boolean validatePasscode() {
        // Only length is checked: a 7-character passcode fails and an 8-character one passes,
        // whatever the characters are.
        return passcodeEditText.getText().length() >= 8;

    }

    private void showHubConnectError(Throwable throwable) {
        String errorMsg = getString(R.string.connection_error);

        if (throwable instanceof HubWifiManager.WifiException) {
            HubWifiManager.WifiException wifiException = (HubWifiManager.WifiException) throwable;
            String errorReason = wifiException.getWifiExceptionReason();

            switch (errorReason) {
                // Only a WifiException carries a reason; an authentication failure points at the
                // passcode, so its message and tomato underline replace the generic error, while
                // other reasons and other throwables keep the generic one.
                case "authenticationError":
                    errorMsg = getString(R.string.passcode_error);
                    passcodeEditText.getBackground().mutate().setColorFilter(tomatoColor, PorterDuff.Mode.SRC_ATOP);
                    break;
                default:
                    break;
            }
        }

        errorTextView.setText(errorMsg);
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the message and restores the grey passcode underline; the SSID underline is never
     * turned tomato, so it is not touched here.
     */
    private void clearErrors() {
        errorTextView.setVisibility(View.GONE);
        passcodeEditText.getBackground().mutate().setColorFilter(greyColor, PorterDuff.Mode.SRC_ATOP);
    }
}
