/*
 * Lists scanned BLE hubs in two groups, devices still to be set up and devices already configured,
 * and reports a tap on one to the host activity. createInstance packs both collections into the
 * arguments, onViewCreated reads them back and builds the adapter, and onStart asks the shared
 * HubManager to scan. Later results come in through updateHubList, which hands fresh copies to the
 * adapter to sort and redraw. The adapter puts unconfigured devices first and sends taps to the
 * activity's BleConnectionController through a weak reference, with a flag telling the two groups
 * apart.
 */
package com.ralrotor.app.ui.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment
import com.ralrotor.app.ui.view.RssiView
import com.ralrotor.firemarshal.hub.HubManager

import java.lang.ref.WeakReference
import java.util.Collections

class AddAnotherHubListFragment : AbstractIntroFragment() {

    companion object {
        /**
         * A null collection is stored as a null array, which later becomes a null list that the
         * adapter counts as empty.
         */
        fun createInstance(unConfiguredDevices: Collection<HubManager.BleDeviceScan>?,
                           configuredDevices: Collection<HubManager.BleDeviceScan>?): AddAnotherHubListFragment {

            val fragment = AddAnotherHubListFragment()

            val args = Bundle()
            args.putParcelableArray("unconfigured_devices", unConfiguredDevices?.toTypedArray())
            args.putParcelableArray("configured_devices", configuredDevices?.toTypedArray())

            fragment.arguments = args
            return fragment
        }
    }

    override fun getDisplayState(): Int = AbstractIntroFragment.STATE_ADD_ANOTHER_LIST

    var hubListAdapter: HubListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_add_another_hub_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must have been set, as createInstance does, or this throws;
        // filterIsInstance turns the Parcelable array back into a typed list and drops any other
        // element types.
        val unConfiguredDeviceList = arguments!!.getParcelableArray("unconfigured_devices")?.filterIsInstance<HubManager.BleDeviceScan>()
        val configuredDeviceList = arguments!!.getParcelableArray("configured_devices")?.filterIsInstance<HubManager.BleDeviceScan>()

        val appContext = context!!.applicationContext
        val hubListRecyclerView = view.findViewById<View>(R.id.hub_list) as RecyclerView
        // The lists are copied into ArrayLists because the adapter sorts them in place.
        val unconfiguredList = unConfiguredDeviceList?.let { ArrayList<HubManager.BleDeviceScan>(it) }
        val configuredList = configuredDeviceList?.let { ArrayList<HubManager.BleDeviceScan>(it) }
        // The host activity must implement BleConnectionController, or this cast throws
        // ClassCastException.
        hubListAdapter = HubListAdapter(appContext,
                unconfiguredList,
                configuredList,
                activity as AbstractIntroFragment.BleConnectionController)
        hubListRecyclerView.adapter = hubListAdapter
        hubListRecyclerView.addItemDecoration(DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL_LIST, true, R.color.grey_text_border))
        hubListRecyclerView.layoutManager = LinearLayoutManager(appContext)


    }

    override fun onStart() {
        super.onStart()

        // Scanning is requested on every start, including each return to the foreground.
        HubManager.getSharedInstance(context!!.applicationContext).startScanningBleDevices()
    }

    fun updateHubList(unConfiguredDevices: Collection<HubManager.BleDeviceScan>?,
                      configuredDevices: Collection<HubManager.BleDeviceScan>?) {
        // toMutableList gives new lists, so sorting in the adapter leaves the caller's collections
        // in their order; before onViewCreated has run the adapter is null and the update is
        // dropped.
        hubListAdapter?.updateScannedItemsList(unConfiguredDevices?.toMutableList(), configuredDevices?.toMutableList())
    }


    class HubListAdapter(val context: Context,
                         var unConfiguredDevices: MutableList<HubManager.BleDeviceScan>?,
                         var configuredDevices: MutableList<HubManager.BleDeviceScan>?,
                         onDeviceSelectedListener: AbstractIntroFragment.BleConnectionController) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val inflater = LayoutInflater.from(context)

        /**
         * View type values; onCreateViewHolder returns null for any type other than these two.
         */
        var UN_CONFIGURED_TYPE = 0
            private set
        val CONFIGURED_TYPE = 1

        /**
         * The weak reference keeps the adapter from holding the activity alive; once it is
         * collected, taps do nothing.
         */
        val onDeviceSelectedListenerWeakReference = WeakReference(onDeviceSelectedListener)

        /**
         * Collections.sort needs BleDeviceScan to be Comparable, and stable ids rely on getItemId
         * below.
         */
        init {
            // Sort the scanned lists by their natural order.
            unConfiguredDevices?.let { Collections.sort(it) }
            configuredDevices?.let { Collections.sort(it) }
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {

            return if (viewType == UN_CONFIGURED_TYPE) {
                val unConfiguredItemView = inflater.inflate(R.layout.unconfigured_item, parent, false)
                UnConfiguredHubViewHolder(unConfiguredItemView)
            } else if (viewType == CONFIGURED_TYPE) {
                val configuredItemView = inflater.inflate(R.layout.configured_item, parent, false)
                ConfiguredHubViewHolder(configuredItemView)
            } else {
                null
            }

        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

            val viewType = getItemViewType(position)

            if (viewType == UN_CONFIGURED_TYPE) {
                val unConfiguredHubViewHolder = holder as UnConfiguredHubViewHolder

                val bleDevice = getBleDeviceScan(position)

                // A missing device is drawn as -100 dBm.
                unConfiguredHubViewHolder.rssiStrength.setSignalFromRssi(bleDevice?.rssi ?: -100)
                // The signal meter is shown only when its group has two or more devices, so a lone
                // device has nothing to compare against and hides it.
                if (unConfiguredDevices?.size ?: 0 > 1) {
                    unConfiguredHubViewHolder.rssiStrength.visibility = View.VISIBLE
                } else {
                    unConfiguredHubViewHolder.rssiStrength.visibility = View.GONE
                }
                unConfiguredHubViewHolder.hubNameTextView.text = context.getString(R.string.new_rearvision)
                // The listener captures the device bound here and passes false; the configured
                // group passes true.
                unConfiguredHubViewHolder.setUpButton.setOnClickListener {
                    if (null != bleDevice) {
                        onDeviceSelectedListenerWeakReference.get()?.selectedDevice(bleDevice, false)
                    }
                }

            } else if (viewType == CONFIGURED_TYPE) {
                val configuredHubViewHolder = holder as ConfiguredHubViewHolder

                val bleDevice = getBleDeviceScan(position)

                configuredHubViewHolder.rssiStrength.setSignalFromRssi(bleDevice?.rssi ?: -100)
                if (configuredDevices?.size ?: 0 > 1) {
                    configuredHubViewHolder.rssiStrength.visibility = View.VISIBLE
                } else {
                    configuredHubViewHolder.rssiStrength.visibility = View.GONE
                }
                configuredHubViewHolder.hubNameTextView.text = context.getString(R.string.join_an_exising_rv)
                // Configured rows react to a tap anywhere on the row, while unconfigured rows
                // react only to their setup button.
                configuredHubViewHolder.itemView.setOnClickListener {
                    if (null != bleDevice) {
                        onDeviceSelectedListenerWeakReference.get()?.selectedDevice(bleDevice, true)
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // A null list counts as zero items.
            return (unConfiguredDevices?.size ?: 0) + (configuredDevices?.size ?: 0)
        }

        // Unconfigured devices come first, followed by configured ones.
        override fun getItemViewType(position: Int): Int {
            // position + 1 <= size means position < size; a null list gives -1, so every position
            // is configured. With 2 unconfigured and 3 configured devices, positions 0-1 are
            // unconfigured and 2-4 configured.
            return if (position + 1 <= (unConfiguredDevices?.size ?: -1)) UN_CONFIGURED_TYPE else CONFIGURED_TYPE
        }

        override fun getItemId(position: Int): Long {

            val bleDevice = getBleDeviceScan(position)

            // The row id is the hash of the device address, widened to Long; a missing device or
            // null address gives 0.
            return bleDevice?.address?.hashCode()?.toLong() ?: 0L

        }

        private fun getBleDeviceScan(position: Int): HubManager.BleDeviceScan? {

            val viewType = getItemViewType(position)

            return if (viewType == UN_CONFIGURED_TYPE) {
                unConfiguredDevices?.get(position)
            } else if (viewType == CONFIGURED_TYPE) {
                // Configured positions are shifted down by the unconfigured count, so position 3
                // with 2 unconfigured devices reads configured index 1.
                configuredDevices?.get(position - (unConfiguredDevices?.size ?: 0))
            } else {
                null
            }
        }

        /**
         * Replaces both lists, sorts the new ones in place and redraws everything; with stable ids
         * RecyclerView can match old and new rows by address hash.
         */
        fun updateScannedItemsList(unConfiguredDevices: MutableList<HubManager.BleDeviceScan>?, configuredDevices: MutableList<HubManager.BleDeviceScan>?) {

            this.unConfiguredDevices = unConfiguredDevices
            this.configuredDevices = configuredDevices

            unConfiguredDevices?.let { Collections.sort(it) }
            configuredDevices?.let { Collections.sort(it) }

            notifyDataSetChanged()
        }
    }

    /**
     * Holds the views of one unconfigured_item row; the casts throw if the layout ids have other
     * view types.
     */
    class UnConfiguredHubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rssiStrength = itemView.findViewById<View>(R.id.rssi) as RssiView
        val hubNameTextView = itemView.findViewById<View>(R.id.hub_name) as TextView
        /**
         * Kept as a plain View because only its click listener is used.
         */
        val setUpButton = itemView.findViewById<View>(R.id.setup_button)
    }

    /**
     * Like the unconfigured holder but without a setup button, since the whole row takes the tap.
     */
    class ConfiguredHubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rssiStrength = itemView.findViewById<View>(R.id.rssi) as RssiView
        val hubNameTextView = itemView.findViewById<View>(R.id.hub_name) as TextView
    }
}
