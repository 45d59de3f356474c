/*
 * Drives the top-level settings screen: each row either opens a settings activity or flips a
 * switch whose value is saved to a preferences store and, for car data access, sent to the primary
 * hub. onViewCreated binds the views, routes every row click to onClick and sets each switch's
 * first value, so both preference managers must be assigned before those setters run. Hub values
 * arrive through RxJava on the main thread: the battery icon query runs from onStart to onStop,
 * and the car data query runs from onViewCreated to onDestroyView. The switches, the icon and the
 * two subscriptions are fields shared by these callbacks.
 */
package com.ralrotor.app.ui.fragment.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.ralrotor.app.Analytics
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.app.autolaunch.AutoLaunchRequirementsManager
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.activity.AboutSettingsActivity
import com.ralrotor.app.ui.activity.AddAnotherHubActivity
import com.ralrotor.app.ui.activity.AppLauncherSettingsActivity
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity
import com.ralrotor.app.ui.activity.DisplayPreferenceActivity
import com.ralrotor.app.ui.activity.GeneralSettingsActivity
import com.ralrotor.app.ui.activity.GuidelinesSettingsActivity
import com.ralrotor.app.ui.activity.SettingsPreferenceActivity
import com.ralrotor.app.ui.activity.SupportSettingsActivity
import com.ralrotor.firemarshal.PermissionManager
import com.ralrotor.firemarshal.PreferencesManager as FmPreferencesManager
import com.ralrotor.firemarshal.Result
import com.ralrotor.firemarshal.hub.HubManager

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

/**
 * Acts as the click listener for every row and tells them apart by view id in onClick.
 */
class SettingsFragment : AbstractSettingsFragment(), View.OnClickListener {
    override fun getSettingsTitle(): String = getString(R.string.settings)

    /**
     * The alerts setting goes to fpm, while auto-launch and car data access go to prefManager.
     * Both are null until onViewCreated, so every use goes through a safe call with a default.
     */
    private var prefManager: PreferencesManager? = null
    private var fpm: FmPreferencesManager? = null

    /**
     * These switches are flipped in code when their row is clicked, so they show the value that
     * the click handlers then save.
     */
    private var alertsSwitch: SwitchCompat? = null
    private var autoLaunchSwitch: SwitchCompat? = null
    private var allowAccessToCarDataSwitch: SwitchCompat? = null
    private var batteryIcon: ImageView? = null

    /**
     * batterySub is replaced on each onStart and cancelled in onStop, while
     * allowAccessToCarDataSub is created once per view and cancelled in onDestroyView.
     */
    private var batterySub: Subscription? = null
    private var allowAccessToCarDataSub: Subscription? = null

    /**
     * Made visible together with the developer row so the layout stays aligned.
     */
    private var developerDummySpace: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        prefManager = PreferencesManager.getInstance(context!!.applicationContext)
        fpm = FmPreferencesManager.getInstance(context!!.applicationContext)

        val backButton = view.findViewById<View>(R.id.backButton) as ImageView
        backButton.visibility = View.GONE

        val displayPreference = view.findViewById<View>(R.id.display)
        val guidelinesPreference = view.findViewById<View>(R.id.guidelines)
        val appLauncherPreference = view.findViewById<View>(R.id.driving_apps)
        val alertsPreference = view.findViewById<View>(R.id.alerts)
        val autoLaunchPreference = view.findViewById<View>(R.id.auto_launch)
        val aboutPreference = view.findViewById<View>(R.id.about)
        val connectToAnotherPreference = view.findViewById<View>(R.id.connect_to_another)
        val generalPreference = view.findViewById<View>(R.id.general)
        val allowAccessToCarDataPreference = view.findViewById<View>(R.id.allow_acess_to_car_data)
        val supportPreference = view.findViewById<View>(R.id.support)

        val developerPreference = view.findViewById<View>(R.id.developer)
        developerDummySpace = view.findViewById(R.id.dummy_dev)

        // These casts throw if an id is missing from fragment_settings or names a view of another
        // type.
        alertsSwitch = view.findViewById<View>(R.id.alerts_switch) as SwitchCompat
        autoLaunchSwitch = view.findViewById<View>(R.id.auto_launch_switch) as SwitchCompat
        allowAccessToCarDataSwitch = view.findViewById<View>(R.id.allow_acess_to_car_data_switch) as SwitchCompat
        batteryIcon = view.findViewById<View>(R.id.battery_icon) as ImageView

        // Every row shares this fragment as its listener; onClick picks the action from the
        // clicked row's id.
        displayPreference.setOnClickListener(this)
        guidelinesPreference.setOnClickListener(this)
        appLauncherPreference.setOnClickListener(this)
        alertsPreference.setOnClickListener(this)
        autoLaunchPreference.setOnClickListener(this)
        aboutPreference.setOnClickListener(this)
        connectToAnotherPreference.setOnClickListener(this)
        generalPreference.setOnClickListener(this)
        allowAccessToCarDataPreference.setOnClickListener(this)
        supportPreference.setOnClickListener(this)
        developerPreference.setOnClickListener(this)

        // if developer settings unlocked - show
        val pm = PreferencesManager.getInstance(context)
        // This only ever makes the developer row and its spacer visible; nothing here hides them
        // again.
        if (pm.devSettingsUnlocked) {
            developerPreference.visibility = View.VISIBLE
            developerDummySpace?.visibility = View.VISIBLE
        }

        // Hidden every time, so the connect_to_another branch in onClick cannot be reached by
        // tapping the row.
        connectToAnotherPreference.visibility = View.GONE

        // These must run after prefManager and fpm are set, or they fall back to their null
        // defaults. The last one also starts the hub query for car data access.
        setAutoLaunchPreference()
        setAlertsPreference()
        setAllowAccessToCarDataPreference()
    }

    override fun onStart() {
        super.onStart()
        // The icon is reset to the unknown state first, so a level from an earlier start is not
        // shown while the new query is pending.
        setBatteryPreferenceUnavailable()
        setBatteryIcon()
    }

    override fun onStop() {
        super.onStop()
        // The field is not cleared here, but the next onStart overwrites it with a new
        // subscription.
        if (this.batterySub != null) {
            this.batterySub!!.unsubscribe()
        }
    }

    override fun onDestroyView() {
        // The car data query is started in onViewCreated, so it ends with the view.
        allowAccessToCarDataSub?.unsubscribe()
        allowAccessToCarDataSub = null
        super.onDestroyView()
    }

    /**
     * Navigation rows all start their activity with the same request code,
     * SettingsPreferenceActivity.REQUEST. Toggle rows flip their switch first and then save the
     * switch's new state.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.display -> {
                startActivityForResult(
                        Intent(activity, DisplayPreferenceActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.driving_apps -> {
                startActivityForResult(
                        Intent(activity, AppLauncherSettingsActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.guidelines -> {

                startActivityForResult(
                        Intent(activity, GuidelinesSettingsActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.alerts -> {
                alertsSwitch?.toggle()
                // A missing switch counts as unchecked, so false is written.
                fpm?.setAlertsEnabled(alertsSwitch?.isChecked ?: false)
            }

            R.id.auto_launch -> {
                autoLaunchSwitch?.toggle()
                // The returned flag is ignored. When the requirements check fails,
                // onAutoLaunchToggled itself turns the switch back off.
                onAutoLaunchToggled(autoLaunchSwitch?.isChecked ?: false)
            }

            R.id.about -> {
                startActivityForResult(
                        Intent(activity, AboutSettingsActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.general -> {
                startActivityForResult(
                        Intent(activity, GeneralSettingsActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.support -> {
                startActivityForResult(
                        Intent(activity, SupportSettingsActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.allow_acess_to_car_data -> {
                allowAccessToCarDataSwitch?.toggle()
                // The switch is flipped before the hub call, so the UI changes at once whatever
                // the hub reply is.
                onAllowAccessToCarDataToggled(allowAccessToCarDataSwitch?.isChecked ?: false)
            }

            R.id.connect_to_another -> {
                startActivityForResult(
                        Intent(activity, AddAnotherHubActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }

            R.id.developer -> {
                startActivityForResult(
                        Intent(activity, DeveloperPreferenceActivity::class.java),
                        SettingsPreferenceActivity.REQUEST
                )
            }
        }
    }

    private fun setAutoLaunchPreference() {

        if (autoLaunchSwitch != null) {
            // The switch is checked only when the requirements check passes and the stored flag is
            // true. A stored true with the requirements failing still shows unchecked.
            autoLaunchSwitch!!.isChecked = AutoLaunchRequirementsManager.areMagnetRequirementsSatisfied(context) && prefManager != null && prefManager!!.isAutoLaunchEnabled
        }
    }

    private fun setAlertsPreference() {

        // With no preferences manager the switch defaults to on.
        alertsSwitch?.isChecked = fpm?.areAlertsEnabled() ?: true
    }

    private fun setAllowAccessToCarDataPreference() {

        // The local value, or true by default, shows first and is replaced when
        // showAllowAccessToCarDataState receives the hub's value.
        allowAccessToCarDataSwitch?.isChecked = prefManager?.allowAccessToCarData ?: true
        showAllowAccessToCarDataState()
    }

    /**
     * Turning the switch on while requirements fail shows the dialog, forces the switch back off,
     * leaves the stored value unchanged and returns false. Turning it off is always saved and
     * logged.
     */
    private fun onAutoLaunchToggled(newValue: Boolean): Boolean {
        var result = false

        if (newValue && !AutoLaunchRequirementsManager.areMagnetRequirementsSatisfied(context)) {
            showRequirementsNotSatisfiedDialog()
            autoLaunchSwitch?.isChecked = false
        } else {
            prefManager?.isAutoLaunchEnabled = newValue
            Analytics.logAutoLaunchSetting(newValue)
            result = true
        }

        return result
    }

    private fun onAllowAccessToCarDataToggled(newValue: Boolean): Boolean {
        // Invert, since db status that we will set is "disabled" but UI checkbox is
        // "allow access"
        val newState = if (newValue) "" else "disabled"
        // The hub update runs without waiting: a failure to get the primary hub or to update it is
        // only logged, and the switch is not reverted.
        val hubManager = HubManager.getSharedInstance(context!!.applicationContext)
        hubManager.primaryHub
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { t: HubManager.Hub ->
                            t.updateObdInterfaceState(newState)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            { updateResult: Result -> Timber.d("" + updateResult.thriftError) },
                                            {
                                                Timber.d("Error updating OBD Interface State.")
                                            }
                                    )
                        },
                        { Timber.d("Error getting primary hub.") }
                )
        // Saved right away, before the hub update finishes, and regardless of how it turns out.
        prefManager?.allowAccessToCarData = newValue
        return true
    }

    private fun setBatteryIcon() {
        // Chains the primary hub lookup into its hub and RSM info and delivers the result on the
        // main thread, where the icon can be changed.
        this.batterySub = HubManager.getSharedInstance(context!!.applicationContext).primaryHub
                .flatMap { hub -> hub.hubAndRsmInfo }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { hubRsmInfo ->
                            // Ensure that our battery SOC is within our expectations.
                            val rawBatteryStateOfCharge = hubRsmInfo.rsmBatteryStateOfCharge
                            var rsmBatteryStateOfCharge = rawBatteryStateOfCharge
                            // Clamps to 0..100: a raw -5 becomes 0, 130 becomes 100 and 57 is
                            // kept. Analytics receives both the clamped and the raw value.
                            rsmBatteryStateOfCharge = if (rsmBatteryStateOfCharge < 0) 0 else rsmBatteryStateOfCharge
                            rsmBatteryStateOfCharge = if (rsmBatteryStateOfCharge > 100) 100 else rsmBatteryStateOfCharge
                            setBatteryPreferenceSummary(rsmBatteryStateOfCharge)
                            Analytics.logBatteryLevelEvent(
                                    rsmBatteryStateOfCharge,
                                    rawBatteryStateOfCharge,
                                    hubRsmInfo.rsmBatteryVoltage,
                                    hubRsmInfo.rsmBatteryCurrent
                            )
                        },
                        { throwable ->
                            setBatteryPreferenceUnavailable()
                            // The icon has already been set back to the unknown state above.
                            Timber.w("Failed to fetch Hub info %s", throwable.message)
                        }
                )
    }

    private fun setBatteryPreferenceUnavailable() {
        // The unknown-level battery image, used before data arrives and after a failed query.
        batteryIcon?.setImageResource(R.drawable.ic_set_battery_uk)
    }

    private fun setBatteryPreferenceSummary(battery: Int) {
        // ViewUtils chooses the image for the clamped percentage.
        batteryIcon?.setImageResource(ViewUtils.getBatteryIconForCharge(battery))
    }

    private fun showAllowAccessToCarDataState() {
        // The hub reports whether the OBD interface is disabled, so true unchecks the switch. The
        // switch is also enabled, and the local value is overwritten with the hub's answer. On
        // failure only a warning is logged, and the local value stays shown.
        allowAccessToCarDataSub = HubManager.getSharedInstance(context!!.applicationContext).primaryHub
                .flatMap { t -> t.obdInterfaceDisabled }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { state ->
                            allowAccessToCarDataSwitch?.isChecked = !state
                            allowAccessToCarDataSwitch?.isEnabled = true
                            prefManager?.allowAccessToCarData = !state
                        },
                        { throwable -> Timber.w("Failed to fetch CAN disable state info %s", throwable.message) }
                )
    }

    /**
     * Lists each missing requirement. Each later item is joined with " and " or ", ", depending on
     * which earlier items were listed.
     */
    private fun showRequirementsNotSatisfiedDialog() {
        val appContext = context!!.applicationContext
        val message = StringBuilder("Auto Launch requires you to ")
        val btEnabled = AutoLaunchRequirementsManager.isBluetoothEnabled()
        val hasLocPerm = PermissionManager.hasLocationPermission(activity)
        val hasLocServices = AutoLaunchRequirementsManager.isLocationServiceEnabled(appContext)
        val hasMagnetometer = AutoLaunchRequirementsManager.hasMagnetometer(appContext)

        // For example, with Bluetooth off, location permission missing, location on and a
        // magnetometer present, the message is "Auto Launch requires you to enable Bluetooth and
        // grant Location Permission."
        if (!btEnabled) {
            message.append("enable Bluetooth")
        }

        // A comma is used only when Bluetooth is missing and location services are also off,
        // because an " and " follows later. With all four requirements missing the message reads
        // "enable Bluetooth, grant Location Permission and enable Location and have a
        // magnetometer."
        if (!hasLocPerm) {
            if (!btEnabled && hasLocServices) {
                message.append(" and ")
            } else if (!btEnabled) {
                message.append(", ")
            }
            message.append("grant Location Permission")
        }

        // " and " is added whenever Bluetooth or the permission was listed before this item.
        if (!hasLocServices) {
            if (!btEnabled || !hasLocPerm) {
                message.append(" and ")
            }
            message.append("enable Location")
        }

        if (!hasMagnetometer) {
            if (!btEnabled || !hasLocPerm || !hasLocServices) {
                message.append(" and ")
            }
            message.append("have a magnetometer")
        }

        message.append('.')

        // The OK button has a null listener, so tapping it only dismisses the dialog.
        AlertDialog.Builder(activity)
                .setTitle("Settings Changes Required")
                .setMessage(message.toString())
                .setPositiveButton(R.string.ok, null)
                .show()
    }
}
