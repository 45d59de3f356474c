package com.ralrotor.app.ui.fragment.ble_error;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrotor.app.R;

/**
 * First screen of the BLE error flow: explains that the camera could not be reached over
 * Bluetooth and offers to join its Wi-Fi by name and passcode instead (EnterSsidPasswordFragment).
 */
public class BleConnectionErrorFragment extends AbstractBleErrorFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ble_connection_error, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            // listener is null once detached; a late click does nothing.
            if (listener != null) {
                listener.onNext();
            }
        });
    }
}
