/*
 * Shows the support settings menu: it inflates a layout with six topic rows and forwards each tap
 * to the host activity, which decides what to display. The fragment keeps no state of its own.
 * Each listener looks up the activity at tap time, so it depends on whichever
 * SupportSettingsActivity is hosting it then, not on anything captured when the view was built.
 */
package com.ralrotor.app.ui.fragment.settings.general

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrotor.app.R
import com.ralrotor.app.ui.activity.SupportSettingsActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

class SupportSettingsFragment : AbstractSettingsFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.fragment_support_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val installationButton = view.findViewById<View>(R.id.installation)
        val performanceButton = view.findViewById<View>(R.id.performance)
        val connectivityButton = view.findViewById<View>(R.id.connectivity)
        val usingButton = view.findViewById<View>(R.id.using)
        val rearvisionButton = view.findViewById<View>(R.id.rearvision)
        val techButton = view.findViewById<View>(R.id.tech)
        // The cast requires the host to be a SupportSettingsActivity and is checked on every tap.
        // Each of the six listeners repeats this pattern and differs only in the show method it
        // calls.
        installationButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showInstallation()
        })
        performanceButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showPerformance()
        })
        connectivityButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showConnectivity()
        })
        usingButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showUsing()
        })
        rearvisionButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showRearvision()
        })
        techButton.setOnClickListener(View.OnClickListener {
            var supportSettingsActivity = activity as SupportSettingsActivity
            supportSettingsActivity?.showTech()
        })
    }

    /**
     * Supplies the page title from the support string resource.
     */
    override fun getSettingsTitle(): String = getString(R.string.support)

}
