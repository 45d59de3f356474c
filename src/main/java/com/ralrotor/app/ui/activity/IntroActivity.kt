/*
 * Drives the onboarding screens as a state machine: each step reads the display state of the
 * fragment now shown and picks the next fragment from it. onStart subscribes to the hub manager's
 * scans of configured and unconfigured Bluetooth hubs and keeps the latest results in fields.
 * goToNextDisplay and selectNewCameraFragment read those fields when the user advances. A hub
 * picked by a fragment, or chosen automatically when exactly one unconfigured hub is seen, is held
 * in selectedDevice, and its configured flag decides between the install path and the connect or
 * password path. When a hub connects, onboarding is recorded as complete in preferences.
 */
package com.ralrotor.app.ui.activity

import android.os.Bundle
import com.ralrotor.app.Analytics
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.app.autolaunch.AutoLaunchRequirementsManager
import com.ralrotor.app.rest.CustomerServiceInfoBuilder
import com.ralrotor.app.service.HubConnectionService
import com.ralrotor.app.ui.fragment.intro.AbstractIntroFragment
import com.ralrotor.app.ui.fragment.intro.ConnectingFragment
import com.ralrotor.app.ui.fragment.intro.EnterPasswordFragment
import com.ralrotor.app.ui.fragment.intro.ExistingCameraFragment
import com.ralrotor.app.ui.fragment.intro.InstallDeviceFragment
import com.ralrotor.app.ui.fragment.intro.IntroTermsPrivacyFragment
import com.ralrotor.app.ui.fragment.intro.NewCameraFragment
import com.ralrotor.app.ui.fragment.intro.WelcomeFragment
import com.ralrotor.app.ui.fragment.intro.WifiBtInfoFragment
import com.ralrotor.firemarshal.PermissionManager
import com.ralrotor.firemarshal.hub.HubManager
import com.ralrotor.firemarshal.thrift.generated.common.Error
import com.ralrotor.firemarshal.thrift.generated.escargot.Priority
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

/**
 * Onboarding flow: scans for hubs over Bluetooth and guides the user through connecting to one.
 */
class IntroActivity : BaseOnBoardingActivity(), WifiBtInfoFragment.BleScanController, ExistingCameraFragment.ExistingCameraViewInteraction {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The welcome screen is added only when the container is empty, so a recreated activity
        // keeps the fragment the system restored instead of restarting the flow.
        if (fm?.findFragmentById(R.id.fragment_container) == null) {
            fm?.beginTransaction()?.replace(R.id.fragment_container, WelcomeFragment())?.commit()
        }
    }

    override fun onStart() {
        super.onStart()

        Analytics.setSessionDestination(Analytics.LaunchDestination.Onboarding, false)
        HubConnectionService.cancelCloseHub(applicationContext)

        // Without location permission the manager is neither started nor scanning here;
        // startFindingHubs can start both later, and the subscriptions below are set up either
        // way.
        if (PermissionManager.hasLocationPermission(applicationContext)) {
            Timber.d("IntroActivity started with location permission. Starting HubManager")
            hubManager?.start()
            if (getCurrentDisplayState() <= AbstractIntroFragment.STATE_INSTALL_DEVICE) { // only scan while the flow has not gone past display state 7
                hubManager?.startScanningBleDevices()
            }
        }

        // Each emission replaces the stored collection on the main thread, so the field holds the
        // most recent scan result and stays null until the first one arrives.
        unConfiguredHubBleScanSubscription = hubManager?.observeUnConfiguredScannedBleDevices()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { devices ->
                    Timber.d("Received %s unconfigured devices", devices.size)
                    unConfiguredDevices = devices
                }

        configuredHubBleScanSubscription = hubManager?.observeConfiguredScannedBleDevices()
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { devices ->
                    Timber.d("Received %s configured devices", devices.size)
                    configuredDevices = devices
                }

        Analytics.logEvent(Priority.ESC_INFO, Analytics.Event.IntroActivity)
    }


    /**
     * Every branch keys off the current fragment's state. A state with no branch leaves the screen
     * unchanged, and the install, password and already-connected cases end the intro instead of
     * showing a fragment.
     */
    override fun goToNextDisplay() {
        var nextFragmentToFollowDisplay: AbstractIntroFragment? = null
        val currentDisplayState = getCurrentDisplayState()
        when (currentDisplayState) {
            AbstractIntroFragment.STATE_WELCOME -> nextFragmentToFollowDisplay = WifiBtInfoFragment()
            AbstractIntroFragment.STATE_WIFI_BT_INFO -> {
                // user should either go to existing camera or new camera fragment. Where are they going?
                if (foundConfiguredDevices()) {
                    Timber.d("onboarding - found %s configured devices, advancing to ExistingCameraFragment", configuredDevices?.size)
                    nextFragmentToFollowDisplay = ExistingCameraFragment.createInstance(ArrayList(configuredDevices))
                } else {
                    nextFragmentToFollowDisplay = selectNewCameraFragment()

                }
            }
            AbstractIntroFragment.STATE_NEW_DEVICE, AbstractIntroFragment.STATE_EXISTING_DEVICE -> nextFragmentToFollowDisplay = IntroTermsPrivacyFragment()

            AbstractIntroFragment.STATE_ACCOUNT_SIGN_UP -> nextFragmentToFollowDisplay = IntroTermsPrivacyFragment()

            AbstractIntroFragment.TERMS_AND_SERVICE -> nextFragmentToFollowDisplay = getNextFragmentToConnectToHub()

            AbstractIntroFragment.STATE_INSTALL_DEVICE, AbstractIntroFragment.STATE_ENTER_PASSWORD -> finishIntro()

            // A configured hub that is already connected ends the intro, a configured one that is
            // not connected asks for the password, and an unconfigured one goes to installation.
            AbstractIntroFragment.STATE_CONNECTING ->
                nextFragmentToFollowDisplay =
                        if (selectedDevice?.isConfigured ?: false) {
                            if (connectedToDevice) {
                                finishIntro()
                                null
                            } else {
                                EnterPasswordFragment.createInstance(selectedDevice?.bleDeviceScan)
                            }
                        } else {
                            InstallDeviceFragment.createInstance(selectedDevice?.bleDeviceScan)
                        }
        }
        if (nextFragmentToFollowDisplay != null) {
            goToDisplay(nextFragmentToFollowDisplay)
        }
    }

    /**
     * Called by a fragment when the user picks a hub; the choice is stored first because
     * goToNextDisplay reads selectedDevice to choose the connect path.
     */
    override fun selectedDevice(bleDeviceScan: HubManager.BleDeviceScan, isConfigured: Boolean) {
        selectedDevice = SelectedBluetoothDevice(bleDeviceScan, isConfigured)
        goToNextDisplay()
    }

    override fun clearSelectedDevice() {
        selectedDevice = null
    }

    override fun startFindingHubs() {
        hubManager?.start()
        hubManager?.startScanningBleDevices()
    }

    /**
     * @return `true` if a single *unconfigured* device was found, `false` otherwise
     */
    private fun foundSingleUnConfiguredDevice(): Boolean {
        // A null collection gives a null size, which is not equal to 1, so this is false until a
        // scan result arrives.
        return this.unConfiguredDevices?.size == 1
    }

    private fun foundConfiguredDevices(): Boolean {
        return configuredDevices != null && !configuredDevices!!.isEmpty()
    }

    private fun foundUnConfiguredDevices(): Boolean {
        return this.unConfiguredDevices != null && !this.unConfiguredDevices!!.isEmpty()
    }

    override fun onHubConnected(hub: HubManager.Hub) {
        super.onHubConnected(hub)
        val preferencesManager = PreferencesManager.getInstance(this)
        preferencesManager.setDidCompleteOnboarding(true)
        // Auto-launch is turned on only if the requirement check passes at the moment the hub
        // connects.
        preferencesManager.isAutoLaunchEnabled = AutoLaunchRequirementsManager.areMagnetRequirementsSatisfied(applicationContext)
        Analytics.logCurrentUserSettings(this)

        val noErrorCode = Error.NoError.getValue()
        // Records a stream entry for this hub's beacon UUID, stamped with the current time and the
        // no-error code.
        CustomerServiceInfoBuilder.addStream(this, System.currentTimeMillis(), noErrorCode, hub.bleBeaconUuid)
    }

    /**
     * There are three outcomes. With exactly one unconfigured hub, that hub is auto-selected as
     * unconfigured, so the result is its install screen. With several, the chooser gets both
     * lists. With none, selectedDevice is left as it was; if nothing was selected, the result is
     * InstallDeviceFragment with a null scan.
     */
    fun selectNewCameraFragment(): AbstractIntroFragment {
        val nextFragmentToFollowDisplay = if (foundSingleUnConfiguredDevice()) {
            // select the only unconfigured device found and continue connecting with it
            selectedDevice = SelectedBluetoothDevice(unConfiguredDevices!!.toTypedArray()[0], false)
            Timber.d("onboarding - found one unconfigured device, advancing to AccountLoginFragment")
            getNextFragmentToConnectToHub()

        } else if (foundUnConfiguredDevices()) {
            Timber.d("onboarding - found %s unconfigured devices, advancing to NewCameraFragment", unConfiguredDevices!!.size)
            NewCameraFragment.createInstance(ArrayList(configuredDevices!!), ArrayList(unConfiguredDevices!!))
        } else {
            Timber.d("onboarding - found no (unconfigured) devices, advancing to AccountLoginFragment")
            getNextFragmentToConnectToHub()
        }
        return nextFragmentToFollowDisplay
    }

    override fun goToNewCameraFragment() {
        val nextFragmentToFollowDisplay = selectNewCameraFragment()
        goToDisplay(nextFragmentToFollowDisplay)
    }

    private fun getCurrentDisplayState(): Int {
        val currentFragment = currentDisplayFragment
        // With no fragment shown yet, the flow counts as being on the welcome step.
        return currentFragment?.displayState ?: AbstractIntroFragment.STATE_WELCOME
    }

    override fun showBleConnectionError() {
        showBleConnectionError(selectedDevice?.bleDeviceScan)
    }

    private fun getNextFragmentToConnectToHub(): AbstractIntroFragment {
        // A null selection counts as unconfigured and so goes to installation.
        return if (selectedDevice?.isConfigured ?: false) {
            ConnectingFragment.getInstance(selectedDevice?.bleDeviceScan)
        } else {
            InstallDeviceFragment.createInstance(selectedDevice?.bleDeviceScan)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // If going back lands on the connecting step, that screen is skipped with another back
        // press. The recursive call repeats the check, so consecutive connecting screens are all
        // popped.
        if (getCurrentDisplayState() == AbstractIntroFragment.STATE_CONNECTING) {
            onBackPressed()
        }
    }

    private var unConfiguredDevices: Collection<HubManager.BleDeviceScan>? = null
    private var configuredDevices: Collection<HubManager.BleDeviceScan>? = null
    /**
     * Set by a fragment's choice or by auto-selection and cleared by clearSelectedDevice; every
     * connect-path decision reads it.
     */
    private var selectedDevice: SelectedBluetoothDevice? = null

    /**
     * Pairs a scanned hub with whether it came from the configured list, which decides between the
     * password and install screens.
     */
    private class SelectedBluetoothDevice(internal val bleDeviceScan: HubManager.BleDeviceScan, internal val isConfigured: Boolean)
}
