package com.ralrotor.app.ui.fragment.settings.general

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.activity.SupportSettingsActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

/**
 * Support pages about video performance: video stalls and video over Wi-Fi. Each row opens a
 * bundled page through the host, which must be a SupportSettingsActivity.
 */
class PerformanceSettingsFragment : AbstractSettingsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View? = inflater.inflate(R.layout.fragment_support_topics, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showTopic(view, R.id.support_topic_1, R.string.support_performance_stalls) { it.showPerformanceSub1() }
        showTopic(view, R.id.support_topic_2, R.string.support_performance_wifi_video) { it.showPerformanceSub2() }
        // Two pages only, so the third row stays hidden.
        view.findViewById<View>(R.id.support_topic_3).visibility = View.GONE
    }

    private fun showTopic(view: View, rowId: Int, textRes: Int, open: (SupportSettingsActivity) -> Unit) {
        val row = view.findViewById<TextView>(rowId)
        row.setText(textRes)
        row.setOnClickListener { open(activity as SupportSettingsActivity) }
    }

    override fun getSettingsTitle(): String = getString(R.string.support_performance)

}
