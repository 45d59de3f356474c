/*
 * Lists scanned Bluetooth hubs in a RecyclerView, one row per scan, each row showing its device
 * name. setDeviceScans swaps in a new array and redraws the whole list, and the list is empty
 * until it is first called. Binding stores each row's device in the row's view tag, and a click
 * hands that device to the listener given at construction.
 */
package com.ralrotor.app.ui.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrotor.app.R;
import com.ralrotor.firemarshal.hub.HubManager;

public class HubAdapter extends RecyclerView.Adapter<HubAdapter.ViewHolder> {

    /**
     * Null until setDeviceScans is first called; getItemCount then reports zero rows, so
     * onBindViewHolder never indexes a null array.
     */
    private HubManager.BleDeviceScan[] deviceScans;

    /**
     * May be null, in which case row clicks are ignored.
     */
    private HubClickListener hubClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    public HubAdapter(HubClickListener hubClickListener) {
        this.hubClickListener = hubClickListener;
    }

    public void setDeviceScans(HubManager.BleDeviceScan[] devices) {
        this.deviceScans = devices;
        notifyDataSetChanged();
    }

    @Override
    public HubAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_hub_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);
        // The listener is attached once per holder, not on every bind, so it reads the device from
        // the tag and reports whichever item the recycled row was last bound to.
        viewHolder.itemView.setOnClickListener(view -> {
            BluetoothDevice associatedHub = (BluetoothDevice) view.getTag();
            if (hubClickListener != null) hubClickListener.onHubSelected(associatedHub);
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView passes a position in 0..getItemCount()-1, so it always indexes the current
        // array.
        HubManager.BleDeviceScan deviceScan = deviceScans[position];
        final TextView textView = holder.textView;
        textView.setText(deviceScan.device.getName());
        // The click listener reads the tag back as a BluetoothDevice
        holder.itemView.setTag(deviceScan.device);
    }

    @Override
    public int getItemCount() {
        // Example: after setDeviceScans with three scans there are three rows, and before any call
        // there are zero.
        return deviceScans != null ? deviceScans.length : 0;
    }

    public interface HubClickListener {
        void onHubSelected(@NonNull BluetoothDevice device);
    }

}
