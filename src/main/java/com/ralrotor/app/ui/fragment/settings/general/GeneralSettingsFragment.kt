/*
 * Shows the general settings page: it inflates its layout, fills in the version label and wires up
 * three rows. The terms and privacy rows open URLs from string resources through ViewUtils. Taps
 * on the app row count toward unlocking developer settings, a flag stored in PreferencesManager,
 * while the tap count itself lives only in this fragment instance.
 */
package com.ralrotor.app.ui.fragment.settings.general

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.app.Util
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

import timber.log.Timber

class GeneralSettingsFragment : AbstractSettingsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.fragment_general_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val termsButton = view.findViewById<View>(R.id.terms_of_use)
        val privacyButton = view.findViewById<View>(R.id.privacy_policy)
        val appVersionText = view.findViewById<View>(R.id.app_version) as TextView
        val appRow = view.findViewById<View>(R.id.app_row) as View
        appVersionText.text = "1.5.0"
        // Repeated taps on the app row unlock the developer settings
        appRow.setOnClickListener(View.OnClickListener {
            val pm: PreferencesManager = PreferencesManager.getInstance(this.context.applicationContext)
            // Once the stored flag is true, taps only report that and leave the counter untouched.
            if (pm.devSettingsUnlocked) {
                Timber.d("Developer Settings are already Unlocked!")
                Toast.makeText(this.context, "Developer Settings are already Unlocked!", Toast.LENGTH_SHORT).show()
            } else {
                Timber.d("devSettingsUnlockCounter: $devSettingsUnlockCounter")
                // Trace: taps one to eight raise the counter to 8. From the fourth tap (counter
                // 4), a toast shows 9 minus the counter, counting down 5, 4, 3, 2, 1. The ninth
                // tap finds the counter at 8 and unlocks.
                if (devSettingsUnlockCounter < 8) {
                    devSettingsUnlockCounter++
                    if (devSettingsUnlockCounter > 3) {
                        Toast.makeText(this.context, "Tap " + (9 - devSettingsUnlockCounter) +
                                " more times to unlock Developer Settings", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Timber.d("Developer Settings Unlocked!")
                    // The flag is written before Util.restartApp is called, so it is already in
                    // preferences when that call runs.
                    pm.devSettingsUnlocked = true
                    Util.restartApp(this.context)
                    Toast.makeText(this.context, "Developer Settings Unlocked!", Toast.LENGTH_SHORT).show()
                }
            }
        })
        // The activity check skips opening the link when the fragment is not attached.
        termsButton.setOnClickListener(View.OnClickListener { if (activity != null) ViewUtils.openUrlInCustomTab(activity, getString(R.string.url_terms)) })
        privacyButton.setOnClickListener(View.OnClickListener { if (activity != null) ViewUtils.openUrlInCustomTab(activity, getString(R.string.url_privacy)) })
    }

    override fun getSettingsTitle(): String = getString(R.string.general)

    /**
     * Held on the fragment instance, so a new instance starts counting from zero again.
     */
    internal var devSettingsUnlockCounter: Int = 0
    internal var devSettingsUnlockHandler: View.OnClickListener = View.OnClickListener {}
}
