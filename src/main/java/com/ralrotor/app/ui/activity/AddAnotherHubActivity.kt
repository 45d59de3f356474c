/*
 * Runs the flow for adding another hub. It opens on the Wi-Fi/Bluetooth info screen, collects BLE
 * scan results from the hub manager, and steps through the list, connecting, install and password
 * screens until finishIntro. Hubs the hub manager already reports are gathered into a set on
 * creation and removed from both scan lists before display. Scan results arrive throttled on the
 * main thread and refresh the list only while it is showing. Fragments call selectedDevice,
 * clearSelectedDevice, startFindingHubs and showBleConnectionError, and these share selectedDevice
 * with the next-screen logic.
 */
package com.ralrotor.app.ui.activity

import android.os.Bundle

import com.ralrotor.app.InternetManager
import com.ralrotor.app.R
import com.ralrotor.app.ui.fragment.AddAnotherHubListFragment
import com.ralrotor.app.ui.fragment.RearVisionUnavailableFragment
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment
import com.ralrotor.app.ui.fragment.intro.ConnectingFragment
import com.ralrotor.app.ui.fragment.intro.EnterPasswordFragment
import com.ralrotor.app.ui.fragment.intro.InstallDeviceFragment
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment
import com.ralrotor.firemarshal.PermissionManager
import com.ralrotor.firemarshal.hub.HubManager
import com.ralrotor.firemarshal.hub.HubManager.BleDeviceScan

import java.util.HashSet
import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class AddAnotherHubActivity : BaseOnBoardingActivity(), AbstractIntroFragment.OnFragmentInteractionListener, AbstractIntroFragment.BleConnectionController, WifiBtInfoFragment.BleScanController {

    private var internetManager: InternetManager? = null

    private var selectedDevice: BleDeviceScan? = null

    private var unConfiguredDevices: Collection<BleDeviceScan>? = null
    private var configuredDevices: Collection<BleDeviceScan>? = null

    /**
     * Holds the btleMac strings of hubs from allHubs. It fills as that stream emits on the main
     * thread, and removeCurrentHubs checks scan results against it.
     */
    private var currentConnectedHubs = HashSet<String>()

    private var allHubsSubscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = fm
        // The first screen is added only when the container is empty, so a recreated activity
        // keeps the fragment the framework restored instead of stacking a new one on top.
        if (fm?.findFragmentById(R.id.fragment_container) == null) {
            val frag = WifiBtInfoFragment()
            val b = Bundle()
            b.putBoolean("shouldPerformEnterAnimation", false)
            frag.arguments = b
            fm?.beginTransaction()?.replace(R.id.fragment_container, frag)?.commit()
        }

        internetManager = InternetManager.getSharedInstance(applicationContext)

        hubManager?.let {
            allHubsSubscription = it.allHubs?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
                for (hub in it) {
                    currentConnectedHubs.add(hub.btleMac)
                }
            })
        }

        hubManager?.clearBleScanLists()
    }

    override fun goToNextDisplay() {
        val frag: AbstractIntroFragment? = when (currentDisplayState) {
            AbstractIntroFragment.STATE_WIFI_BT_INFO -> {
                // A null list compares unequal to 0, so the unavailable screen shows only when
                // both scans have reported empty lists. For example, a null unconfigured list with
                // an empty configured list still opens the hub list.
                if (unConfiguredDevices?.size == 0 && configuredDevices?.size == 0) {
                    RearVisionUnavailableFragment()
                } else {
                    AddAnotherHubListFragment.createInstance(unConfiguredDevices, configuredDevices)
                }
            }
            AbstractIntroFragment.STATE_CONNECTING -> {
                // If the connecting step already reached the device, adding is finished. Otherwise
                // the user is asked for the password of selectedDevice.
                if (connectedToDevice) {
                    finishIntro()
                    return
                } else {
                    EnterPasswordFragment.createInstance(selectedDevice)
                }
            }
            AbstractIntroFragment.STATE_INSTALL_DEVICE -> {
                finishIntro()
                return
            }

            AbstractIntroFragment.STATE_ENTER_PASSWORD -> {
                finishIntro()
                return
            }
            else -> {
                // Any other state has no next screen, so the display stays as it is.
                null
            }
        }

        if (frag != null) {
            goToDisplay(frag)
        }
    }

    private val currentDisplayState: Int
        get() {
            val curDisplay = currentDisplayFragment
            // With no fragment displayed yet, the flow counts as being on the first info screen,
            // which is the state goToNextDisplay branches on.
            return curDisplay?.displayState ?: AbstractIntroFragment.STATE_WIFI_BT_INFO
        }

    override fun onStart() {
        super.onStart()
        internetManager?.start("TYPE_ANY")

        // Scanning starts only with location permission. The subscriptions below are set up either
        // way, so results appear once startFindingHubs starts a scan.
        if (PermissionManager.hasLocationPermission(applicationContext)) {
            Timber.d("AddAnotherHubActivity started with location permission. Starting HubManager")
            hubManager?.start()
            hubManager?.startScanningBleDevices()
        }

        // throttleLast passes on only the newest list at the end of each 2-second window, so the
        // hub list redraws at most once per window.
        unConfiguredHubBleScanSubscription = hubManager
                ?.observeUnConfiguredScannedBleDevices()
                ?.throttleLast(2, TimeUnit.SECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ bleDevices ->
                    Timber.d("Received %s unconfigured devices", bleDevices.size)
                    unConfiguredDevices = removeCurrentHubs(bleDevices.toMutableList())
                    updateListIfVisible()
                })

        configuredHubBleScanSubscription = hubManager
                ?.observeConfiguredScannedBleDevices()
                ?.throttleLast(2, TimeUnit.SECONDS)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ bleDevices ->
                    Timber.d("Received %s configured devices", bleDevices.size)
                    configuredDevices = removeCurrentHubs(bleDevices.toMutableList())
                    updateListIfVisible()
                })
    }

    override fun onStop() {
        super.onStop()
        internetManager?.stop()
    }

    override fun onDestroy() {
        allHubsSubscription?.unsubscribe()
        super.onDestroy()
    }

    private fun updateListIfVisible() {
        // Display state 12 is the hub list
        if (currentDisplayState == AbstractIntroFragment.STATE_ADD_ANOTHER_LIST) {
            (currentDisplayFragment as AddAnotherHubListFragment).updateHubList(unConfiguredDevices, configuredDevices)
        }
    }

    /**
     * Configured hubs go straight to connecting, and unconfigured ones go to install instructions
     * first. The choice is kept so that the password screen and error reporting refer to the same
     * device.
     */
    override fun selectedDevice(bleDeviceScan: BleDeviceScan, isConfigured: Boolean) {
        selectedDevice = bleDeviceScan
        if (isConfigured) {
            goToDisplay(ConnectingFragment.getInstance(bleDeviceScan))
        } else {
            goToDisplay(InstallDeviceFragment.createInstance(bleDeviceScan))
        }
    }

    override fun clearSelectedDevice() {
        selectedDevice = null
    }

    override fun startFindingHubs() {
        hubManager?.start()
        hubManager?.startScanningBleDevices()
    }

    override fun showBleConnectionError() {
        // Reports against the device stored by selectedDevice, which is null after
        // clearSelectedDevice.
        showBleConnectionError(selectedDevice)
    }

    private fun removeCurrentHubs(bleDevices: MutableList<BleDeviceScan>): List<BleDeviceScan> {
        // filter builds a separate list first, so removing from bleDevices never changes the list
        // being iterated. The same mutable list, now pruned, is returned.
        bleDevices.filter { currentConnectedHubs.contains(it.address) }
                .forEach { bleDevices.remove(it) }

        return bleDevices
    }
}
