/*
 * Runs a support screen that starts with a top-level support fragment and lets the show methods
 * open deeper help content. Four of them swap a category fragment into the container with an
 * animated transition through the shared fm. The others read a bundled HTML page from the assets
 * "support/" folder into a string and open it in a web view. fm is only set in onCreate, so the
 * fragment-swapping methods depend on onCreate having run first.
 */
package com.ralrotor.app.ui.activity

import android.os.Bundle
import android.support.v4.app.FragmentManager

import com.ralrotor.app.R
import com.ralrotor.app.Util
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.fragment.settings.general.ConnectivitySettingsFragment
import com.ralrotor.app.ui.fragment.settings.general.InstallationSettingsFragment
import com.ralrotor.app.ui.fragment.settings.general.PerformanceSettingsFragment
import com.ralrotor.app.ui.fragment.settings.general.SupportSettingsFragment
import com.ralrotor.app.ui.fragment.settings.general.UsingSettingsFragment

class SupportSettingsActivity : TimedActivity() {
    /**
     * Stays null until onCreate assigns it; any fragment swap requested before then passes null to
     * animateFragmentTransition.
     */
    var fm: FragmentManager? = null
    /**
     * Asset folder prefix joined with each page name, so "support/" plus "install.html" gives
     * "support/install.html".
     */
    val assetRoot = "support/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)
        fm = supportFragmentManager
        // Adds the root fragment only when the container is empty; after a recreation the fragment
        // manager restores the shown fragment, and this check keeps a second copy from being
        // placed over it.
        if (fm?.findFragmentById(R.id.fragment_container) == null) {
            fm?.beginTransaction()?.replace(
                R.id.fragment_container,
                SupportSettingsFragment()
            )?.commit()
        }
    }

    fun showInstallation() {
        ViewUtils.animateFragmentTransition(fm, InstallationSettingsFragment())
    }

    fun showInstallationSub1() {
        // The whole page is read into one string before the web view opens it.
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "install.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showInstallationSub2() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "security.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showPerformance() {
        ViewUtils.animateFragmentTransition(fm, PerformanceSettingsFragment())
    }

    fun showPerformanceSub1() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "stalls.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showPerformanceSub2() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "wifivideo.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showConnectivity() {
        ViewUtils.animateFragmentTransition(fm, ConnectivitySettingsFragment())
    }

    fun showConnectivitySub1() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "sharing.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showConnectivitySub2() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "network.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showConnectivitySub3() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "internet.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showUsing() {
        ViewUtils.animateFragmentTransition(fm, UsingSettingsFragment())
    }

    fun showUsingSub1() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "app_launcher.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showUsingSub2() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "smart_switch.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showUsingSub3() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "alerts.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    /**
     * Unlike the category methods, this goes straight to a page with no intermediate fragment, as
     * does showTech.
     */
    fun showRearvision() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "canbus.html")
        ViewUtils.openHtmlInWebView(this, html)
    }

    fun showTech() {
        val html: String = Util.readHtmlFromAssets(this, assetRoot + "techspecs.html")
        ViewUtils.openHtmlInWebView(this, html)
    }
}
