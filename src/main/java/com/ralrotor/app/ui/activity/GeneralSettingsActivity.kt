/*
 * Hosts the general settings screen in one fragment container. It keeps the shared InternetManager
 * running while the activity is visible, starting it in onStart and stopping it in onStop.
 */
package com.ralrotor.app.ui.activity

import android.os.Bundle
import android.support.v4.app.FragmentManager

import com.ralrotor.app.InternetManager
import com.ralrotor.app.R
import com.ralrotor.app.ui.fragment.settings.general.GeneralSettingsFragment

class GeneralSettingsActivity : TimedActivity() {

    var fm: FragmentManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        fm = supportFragmentManager
        val fragment = fm?.findFragmentById(R.id.fragment_container)
        // The fragment is added only on first creation, so after recreation the restored fragment
        // is kept.
        if (fragment == null) {
            fm?.beginTransaction()?.replace(R.id.fragment_container, GeneralSettingsFragment())?.commit()
        }
    }

    override fun onStart() {
        super.onStart()
        InternetManager.getSharedInstance(applicationContext).start("TYPE_ANY")
    }

    override fun onStop() {
        super.onStop()
        InternetManager.getSharedInstance(applicationContext).stop()
    }
}
