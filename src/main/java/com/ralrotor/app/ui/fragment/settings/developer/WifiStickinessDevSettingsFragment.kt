/*
 * Lets a developer switch the stick-to-hub Wi-Fi setting on or off and choose between sticking
 * always or only when internet is available. Each change is saved through
 * DeveloperPreferenceManager as soon as it is made. onViewCreated loads both stored values into
 * the switch and radio buttons before any listener is attached, so loading writes nothing back.
 * The radio options are enabled only while the switch is on.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup

import com.ralrotor.app.R
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.DeveloperPreferenceManager

class WifiStickinessDevSettingsFragment : AbstractSettingsFragment() {

    private var stickyWifiSwitch: SwitchCompat? = null

    private var stickyWifiOptions: RadioGroup? = null

    private var alwaysOption: RadioButton? = null

    private var whenInternetOption: RadioButton? = null

    private var dpm: DeveloperPreferenceManager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wifi_stickiness_dev_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dpm = DeveloperPreferenceManager.getInstance(context.applicationContext)

        stickyWifiSwitch = view.findViewById(R.id.sticky_wifi_switch) as SwitchCompat
        stickyWifiOptions = view.findViewById(R.id.wifi_stickiness_options) as RadioGroup
        alwaysOption = view.findViewById(R.id.always) as RadioButton
        whenInternetOption = view.findViewById(R.id.when_internet) as RadioButton

        if (stickyWifiSwitch != null) {
            // With no preference manager the switch shows as off.
            stickyWifiSwitch!!.isChecked = dpm?.getStickToHubWifi() ?: false
        }

        // A stored true selects "when internet"; anything else, including having no manager,
        // selects "always".
        if (dpm?.getStickToWifiWhenInternet() ?: false) {
            if (alwaysOption != null) {
                alwaysOption!!.isChecked = false
            }

            if (whenInternetOption != null) {
                whenInternetOption!!.isChecked = true
            }
        } else {
            if (alwaysOption != null) {
                alwaysOption!!.isChecked = true
            }

            if (whenInternetOption != null) {
                whenInternetOption!!.isChecked = false
            }
        }

        // Listeners are attached only after the initial state is set, so restoring stored values
        // causes no writes.
        if (stickyWifiSwitch != null) {
            stickyWifiSwitch!!.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
                    // Turning the switch off disables the options but leaves the chosen option
                    // stored.
                    enableRadioGroup(isChecked)
                    dpm?.setStickToHubWifi(isChecked)
                }
            })
        }

        if (stickyWifiOptions != null) {
            stickyWifiOptions!!.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // Any other id, such as -1 when the group's check is cleared, writes nothing.
                    when (checkedId) {
                        R.id.always -> {
                            dpm?.setStickToWifiWhenInternet(false)
                        }
                        R.id.when_internet -> {
                            dpm?.setStickToWifiWhenInternet(true)
                        }
                    }
                }
            })
        }

        // Applies the enabled state once for the loaded switch value, because the switch listener
        // fires only on later changes.
        enableRadioGroup(if (stickyWifiSwitch != null) { stickyWifiSwitch!!.isChecked } else { false })
    }

    override fun getSettingsTitle(): String {
        return getString(R.string.sticky_wifi)
    }

    /**
     * Sets the enabled flag on each direct child of the group; with no group the loop runs zero
     * times.
     */
    private fun enableRadioGroup(enable: Boolean) {
        val childCount = if (stickyWifiOptions != null) { stickyWifiOptions!!.childCount } else { 0 }
        for (i in 0 until childCount) {
            if (stickyWifiOptions != null) { stickyWifiOptions!!.getChildAt(i) } else {
                null
            }?.isEnabled = enable
        }
    }
}
