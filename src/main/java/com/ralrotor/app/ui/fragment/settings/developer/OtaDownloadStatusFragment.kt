/*
 * Builds one block of text from OtaProgressManager, OtaJobStateHelper and OtaManager in onStart
 * and puts it in a TextView found in onViewCreated; if statusText is null the update is skipped.
 * The two OtaBuild records go through describeBuild, which checks the OTA folder for each build's
 * file.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ota.OtaManager
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.hub.OtaBuild
import com.ralrotor.firemarshal.hub.OtaJobStateHelper
import com.ralrotor.firemarshal.hub.OtaProgressManager

import java.io.File

/**
 * Developer screen with the state of OTA downloads: the hub update in progress, the last complete
 * download and the current download attempt, each with whether its file is in the OTA folder.
 * Read again every time the screen starts.
 */
class OtaDownloadStatusFragment : AbstractSettingsFragment() {

    private var statusText: TextView? = null

    override fun getSettingsTitle(): String = getString(R.string.download_status)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_ota_download_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        statusText = view.findViewById(R.id.ota_download_status_text)
    }

    override fun onStart() {
        super.onStart()
        val context = context!!.applicationContext
        val progress = OtaProgressManager.getSharedInstance(context)
        val state = progress.otaUpdateState
        val jobState = OtaJobStateHelper.getSharedInstance(context).getJobStateStringFromIdx(state.progressStateIdx)
        val folder = OtaManager.getOtaFolder(context)

        // The lines are joined with newlines, and the empty strings make blank lines between
        // sections; the percent is cut, not rounded, so 42.9 shows as 42%.
        statusText?.text = listOf(
                "OTA in progress: ${progress.isOtaInProgress}",
                "State: $jobState (${state.progressStateIdx}), ${state.progress.toInt()}%",
                "OTA folder: $folder",
                "",
                "Last download:",
                describeBuild(OtaManager.getPreviousDownloadInfo(context), folder),
                "",
                "Current download attempt:",
                describeBuild(OtaManager.getCurrentDownloadAttemptInfo(context), folder)
        ).joinToString("\n")
    }

    private fun describeBuild(build: OtaBuild?, folder: String?): String {
        if (build == null) {
            return "  none"
        }
        // A file is looked for only when both the folder and the build's file name are known;
        // otherwise the build reads as not on disk.
        val file = if (folder != null && build.binaryFilename != null) File(folder, build.binaryFilename) else null
        val fileState = if (file != null && file.exists()) "${file.length()} bytes on disk" else "not on disk"
        // Three lines, each indented two spaces to sit under its heading: branch, number and id,
        // then the file name with its size, then the download URL.
        return "  ${build.branch} ${build.number} (id ${build.id})\n  ${build.binaryFilename}: $fileState\n  ${build.binaryUrl}"
    }
}
