/*
 * OtaDevSettingsFragment builds the developer screen for OTA updates on top of
 * AbstractDevPreferenceFragment. In onViewCreated it records the layout container and then adds
 * rows in display order: delete actions, a link to download status, a force-update action, and
 * three toggles backed by DeveloperPreferenceManager. Empty rows separate these groups.
 * devPrefLayout has to be set before the first add call, because parentView returns it. Deleting
 * downloads is handed to a background scheduler instead of running inside the click.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralrotor.app.R
import com.ralrotor.app.ota.OtaManager
import com.ralrotor.app.ui.activity.OtaActivity
import com.ralrotor.firemarshal.DeveloperPreferenceManager
import com.ralrotor.firemarshal.rx.Schedulers

import rx.Observable
import rx.functions.Action1

class OtaDevSettingsFragment : AbstractDevPreferenceFragment() {

    /**
     * Container found in onViewCreated and returned through parentView. It is null until then.
     */
    private var devPrefLayout: ViewGroup? = null

    override fun getSettingsTitle(): String {
        return getString(R.string.ota_settings)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_developer_preference, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This assignment has to come before the add calls below, or their rows would not be
        // attached.
        devPrefLayout = view.findViewById(R.id.dev_pref_layout) as ViewGroup

        // The application context is captured by the click listeners and used to get the
        // preference manager.
        val context = context!!.applicationContext
        val devPreferenceManager = DeveloperPreferenceManager.getInstance(context)

        addViewWithText(R.string.delete_known_versions, null)
        addViewWithText(R.string.delete_downloads, object : View.OnClickListener {
            override fun onClick(it: View) {
                deleteOtaDownloads(context)
            }
        })
        addViewWithText(R.string.delete_binaries, null)
        addEmptyView()

        // The status fragment is created once, here, and that same instance is passed on every
        // tap.
        addViewWithTextToNextFragment(R.string.download_status, OtaDownloadStatusFragment())
        addViewWithText(R.string.force_update, object : View.OnClickListener {
            override fun onClick(it: View) {
                // The intent carries DEV_FORCED_OTA and whether the shared OtaManager reports
                // being blocked on an OTA, read when the row is tapped.
                startActivity(OtaActivity.createIntent(getActivity(), OtaManager.DEV_FORCED_OTA,
                        OtaManager.getSharedInstance(context).isBlockedOnOta))
            }
        })
        addEmptyView()

        // Each toggle starts from the manager's stored value, and each tap writes the switch's new
        // checked state back through the matching setter.
        addViewWithToggle(R.string.allow_cellular_downloads, devPreferenceManager.isCellDownloadsAllowed,
                object : AbstractDevPreferenceFragment.ToggleListener {
                    override fun onToggled(switchCompat: SwitchCompat) {
                        devPreferenceManager.setAllowCellDownloads(switchCompat.isChecked)
                    }
                })
        addViewWithToggle(R.string.allow_unlivable_auto_updates,
                devPreferenceManager.areUnlivableAutoUpdatesAllowed(),
                object : AbstractDevPreferenceFragment.ToggleListener {
                    override fun onToggled(switchCompat: SwitchCompat) {
                        devPreferenceManager.setAllowUnlivableAutoUpdates(switchCompat.isChecked)
                    }
                })
        addViewWithToggle(R.string.allow_unreleased_auto_updates,
                devPreferenceManager.areUnreleasedAutoUpdatesAllowed(),
                object : AbstractDevPreferenceFragment.ToggleListener {
                    override fun onToggled(switchCompat: SwitchCompat) {
                        devPreferenceManager.setAllowUnreleasedAutoUpdates(switchCompat.isChecked)
                    }
                })
        // Toggle rows add no separator of their own, so a closing line is drawn under the last
        // one.
        addLineSeparator()
    }

    private fun deleteOtaDownloads(context: Context) {
        // The observable emits the context once, and observeOn moves delivery to
        // Schedulers.background, so OtaManager.deleteOtaDownloads runs there rather than on the
        // clicking thread.
        Observable.just(context)
                .observeOn(Schedulers.background)
                .subscribe(object : Action1<Context> {
                    override fun call(c: Context) {
                        OtaManager.deleteOtaDownloads(context)
                    }
                })
    }

    /**
     * Feeds the base class's add methods with the layout found in onViewCreated.
     */
    override val parentView: ViewGroup?
        get() = devPrefLayout
}
