/*
 * Shows the paired hubs as a list with live signal strength, and lets the user switch the primary
 * hub, delete a hub, add a new one or toggle the auto-connect-closest developer setting.
 * refreshHubList pairs the primary hub with all hubs, rebuilds pairedHubMap keyed by btleMac and
 * pushes it to HubListAdapter. While started, BLE scan results write rssi into those same map
 * entries and push them again, marking the closest. A deletion runs from the adapter's dialog
 * through removeHubByBtleMac to onHubDeletedListener, which refreshes the list and then picks a
 * new primary hub if needed.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.activity.AddAnotherHubActivity
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.DeveloperPreferenceManager
import com.ralrotor.firemarshal.PreferencesManager
import com.ralrotor.firemarshal.hub.HubManager

import java.lang.ref.WeakReference

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class SelectCarDeveloperFragment : AbstractSettingsFragment() {

    internal var refreshHubListSub: Subscription? = null
    internal var hubListAdapter: HubListAdapter? = null
    internal var hubManager: HubManager? = null
    private var hubScanSubscription: Subscription? = null
    /**
     * Keyed by btleMac; the HubInfo values are shared with the adapter's list, so scan updates
     * change the rssi of the rows it shows.
     */
    internal var pairedHubMap = HashMap<String, SelectCarDeveloperFragment.HubInfo>()
    private var dpm: DeveloperPreferenceManager? = null
    override fun getSettingsTitle(): String = getString(R.string.select_car)
    /**
     * The refresh runs before the primary check so that pairedHubMap no longer holds the deleted
     * hub when its emptiness is tested.
     */
    private val onHubDeletedListener = object : OnHubItemDeletedListener {
        override fun onHubItemDeleted(hub: HubManager.Hub) {
            // Cancels any refresh still running so only one subscription writes to pairedHubMap
            // and the adapter.
            refreshHubListSub?.unsubscribe()
            refreshHubListSub = refreshHubList()?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe {
                        Timber.d("primaryHub %s %s",
                                PreferencesManager.getInstance(context).primaryHubBeaconUuid, hub.bleBeaconUuid)
                        hub.close(true)
                        // The deleted hub was the primary one: pick another one, or leave when none are left
                        if (PreferencesManager.getInstance(context).primaryHubBeaconUuid.equals(hub.bleBeaconUuid, ignoreCase = false)) {
                            if (pairedHubMap.isEmpty()) {
                                // With no hubs left, the onboarding flag is reset, the primary hub
                                // is cleared and the settings screen closes with the
                                // CLOSE_SETTINGS result.
                                com.ralrotor.app.PreferencesManager.getInstance(context)
                                        .setDidCompleteOnboarding(false)
                                hubManager?.clearPrimaryHub()
                                activity?.setResult(SettingsPreferenceActivity.CLOSE_SETTINGS)
                                activity?.finish()
                            } else {
                                // HashMap iteration order is unspecified, so which remaining hub
                                // becomes primary does not follow the list order.
                                val newPrimaryHub = pairedHubMap.values.toList()[0].hub
                                hubManager?.setPrimaryHub(newPrimaryHub)
                                hubListAdapter?.updateSelected(newPrimaryHub)
                            }
                        }
                    }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_select_car_developer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The `!!` throws if the fragment is detached; the application context is what the shared
        // managers receive.
        val ctx = context!!.applicationContext
        hubManager = HubManager.getSharedInstance(ctx)
        dpm = DeveloperPreferenceManager.getInstance(ctx)

        val hubItemsList = view.findViewById<RecyclerView>(R.id.hub_items_list)
        val setUpNewHub = view.findViewById<View>(R.id.setup_new_hub)
        val autoConnectClosest = view.findViewById<View>(R.id.auto_connect_closest)
        val autoConnectClosestSwitch = view.findViewById<SwitchCompat>(R.id.auto_connect_closest_switch)

        // The adapter exists only when an activity is attached; otherwise the list stays without
        // an adapter.
        activity?.let { hubListAdapter = HubListAdapter(it, onHubDeletedListener) }
        hubItemsList.adapter = hubListAdapter
        hubItemsList.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL_LIST, true, R.color.medium_grey))
        hubItemsList.layoutManager = LinearLayoutManager(ctx)

        // onStart runs after this and replaces this subscription with a fresh refresh.
        refreshHubListSub = refreshHubList()?.subscribe()

        setUpNewHub.setOnClickListener { startActivity(Intent(context, AddAnotherHubActivity::class.java)) }

        // Tapping anywhere on the row flips the switch, and the preference takes the switch's
        // state after the flip.
        autoConnectClosest.setOnClickListener {
            autoConnectClosestSwitch.toggle()
            dpm?.autoConnectClosest = autoConnectClosestSwitch.isChecked
        }
        // Defaults to unchecked when the developer preference manager is missing.
        autoConnectClosestSwitch.isChecked = dpm?.autoConnectClosest ?: false
    }

    override fun onStart() {
        super.onStart()

        // Results are observed on the main thread because updateBleItems mutates pairedHubMap,
        // which refreshHubList also rebuilds on the main thread.
        hubScanSubscription = hubManager?.observeConfiguredScannedBleDevices()?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { updateBleItems(it) }
        hubManager?.startScanningBleDevices()
        refreshHubListSub?.unsubscribe()
        refreshHubListSub = refreshHubList()?.subscribe()
    }

    override fun onStop() {
        super.onStop()
        // Scanning and both subscriptions stop together; the fields are nulled so a later onStart
        // starts from a clean state.
        hubManager?.stopScanningBleDevices()

        hubScanSubscription?.unsubscribe()
        hubScanSubscription = null

        refreshHubListSub?.unsubscribe()
        refreshHubListSub = null
    }

    /**
     * Only scans whose device address matches a paired hub's btleMac count. The -1000 start lets
     * any real reading win. Example: A at -70, B at -55 and an unpaired C at -40 give B as
     * closest, and C is ignored. Because the comparison is strict, a tie keeps the first hub seen.
     * The adapter is updated only if at least one paired hub was seen.
     */
    private fun updateBleItems(bleDeviceScanList: Collection<HubManager.BleDeviceScan>) {
        var updatedValue = false
        var closestRssi = -1000
        var closestHub: String? = null
        for (bleDeviceScan in bleDeviceScanList) {
            val btleMac = bleDeviceScan.device.address
            if (pairedHubMap.containsKey(btleMac)) {
                updatedValue = true
                val rssi = bleDeviceScan.rssi
                pairedHubMap[btleMac]?.rssi = rssi
                if (rssi > closestRssi) {
                    closestHub = btleMac
                    closestRssi = rssi
                }
            }
        }
        if (updatedValue) {
            hubListAdapter?.updateData(pairedHubMap.values.toList(), closestHub)
        }
    }

    private fun generateHubMap(pairedHubs: List<HubManager.Hub>) {
        // Rebuilding creates new HubInfo objects, so every rssi goes back to 0 ("--") until the
        // next scan. Hubs sharing a btleMac collapse to the last one.
        pairedHubMap.clear()
        pairedHubs.forEach {
            pairedHubMap[it.btleMac] = HubInfo(it)
        }
    }

    /**
     * Returns null when there is no HubManager. Otherwise it emits true once for each primary-hub
     * and hub-list pair, after switching to the main thread so the map and adapter are only
     * touched there.
     */
    internal fun refreshHubList(): Observable<Boolean>? {
        return hubManager?.getPrimaryHub()?.flatMap { hub ->
            hubManager?.getAllHubs()?.map { Pair(hub, it) }
        }?.observeOn(AndroidSchedulers.mainThread())?.flatMap { hubWithListPair ->
            val (hub, hubList) = hubWithListPair
            generateHubMap(hubList)
            // This overload leaves the last closestHub in place, so the highlight survives a
            // refresh.
            hubListAdapter?.updateData(pairedHubMap.values.toList())
            hubListAdapter?.updateSelected(hub)
            Observable.just(true)
        }
    }

    interface OnHubItemDeletedListener {
        fun onHubItemDeleted(hub: HubManager.Hub);
    }

    /**
     * A weak reference to the activity is kept only to build the delete dialog, while the
     * application context serves inflation and resources.
     */
    internal class HubListAdapter(activity: Activity, val onHubItemDeletedListener: OnHubItemDeletedListener) : RecyclerView.Adapter<HubViewHolder>() {
        private val context: Context = activity.applicationContext
        val activityWeakReference = WeakReference(activity)
        private var hubList: List<HubInfo>? = null
        private val layoutInflater: LayoutInflater
        private var currentSelected: HubManager.Hub? = null
        val hubManager: HubManager = HubManager.getSharedInstance(context)
        private var closestHub: String? = null

        init {
            this.layoutInflater = LayoutInflater.from(context)
        }

        override fun getItemCount(): Int {
            return hubList?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HubViewHolder {
            val view = layoutInflater.inflate(R.layout.hub_item_view, parent, false)
            return HubViewHolder(view)
        }

        override fun onBindViewHolder(holder: HubViewHolder, position: Int) {
            // When hubList is null, getItemCount returns 0, so no row is bound.
            val hubInfo = hubList?.get(position)
            val hub = hubInfo?.hub

            holder.hubName.text = hub?.wifiSsid
            // An rssi of 0 means the hub hasn't shown up in a scan yet
            if (hubInfo?.rssi == 0)
                holder.rssiView.text = "--"
            else
                holder.rssiView.text = hubInfo?.rssi.toString()
            // The primary hub is matched by btleMac.
            if (currentSelected?.btleMac == hub?.btleMac) {
                // The primary row's button is disabled, so the switch click handler only runs for
                // other hubs.
                holder.switchHubButton.isEnabled = false
                holder.switchHubButton.setText(R.string.primary)
            } else {
                holder.switchHubButton.isEnabled = true
                holder.switchHubButton.setText(R.string.switch_hub)
            }
            // Marks the hub picked as closest by the last scan batch.
            if ((hub?.btleMac) == closestHub)
                holder.hubName.setTextColor(context.resources.getColor(R.color.low_battery_red))
            else
                holder.hubName.setTextColor(context.resources.getColor(R.color.greyish_brown))

            // Closes the current primary hub before making this one primary, then rebinds every
            // row so the "primary" label moves.
            holder.switchHubButton.setOnClickListener(View.OnClickListener {
                if (hub != null) {
                    currentSelected?.close(true)
                    hubManager.setPrimaryHub(hub)
                    updateSelected(hub)
                }
            })
            // No dialog appears if the activity has been collected. Removal works through btleMac,
            // and the listener gets the bound hub afterwards to refresh the list and pick a
            // primary hub.
            holder.deleteIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    val activity = activityWeakReference.get()
                    if (activity != null) {
                        AlertDialog.Builder(activity).setTitle(String.format("Delete %s?", hub?.wifiSsid))
                                .setMessage(String.format("Are you sure you want to delete %s", hub?.wifiSsid))
                                .setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
                                    hubManager.removeHubByBtleMac(hub?.btleMac)
                                            .subscribe {
                                                if (hub != null) {
                                                    onHubItemDeletedListener.onHubItemDeleted(hub)
                                                }
                                            }
                                })
                                .setNegativeButton("No", DialogInterface.OnClickListener { _, _ ->
                                })
                                .show()
                    }
                }
            })
        }

        fun updateData(hubInfoList: List<HubInfo>) {
            this.hubList = hubInfoList
            notifyDataSetChanged()
        }

        /**
         * A null closestHub clears the highlight on every row.
         */
        fun updateData(hubInfoList: List<HubInfo>, closestHub: String?) {
            this.hubList = hubInfoList
            this.closestHub = closestHub
            notifyDataSetChanged()
        }

        /**
         * Rebinds every row, since the previous primary row also needs its button re-enabled.
         */
        fun updateSelected(hub: HubManager.Hub) {
            this.currentSelected = hub
            notifyDataSetChanged()
        }
    }

    internal class HubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hubName: TextView = itemView.findViewById(R.id.hub_name)
        val switchHubButton: TextView = itemView.findViewById(R.id.switch_hub)
        val rssiView: TextView = itemView.findViewById(R.id.rssi)
        val deleteIcon: View = itemView.findViewById(R.id.delete_icon)
    }

    /**
     * rssi stays 0 until a scan reports this hub, and the adapter shows 0 as "--".
     */
    class HubInfo(val hub: HubManager.Hub) {
        var rssi: Int = 0
    }
}
