/*
 * Splits an app log into one section per stream attempt and classifies each section by searching
 * it for fixed marker strings and regex patterns. The File overload reads the whole file into one
 * string and hands it to the String overload. That overload uses parseStreamLogs to cut the
 * sections and record their starting line numbers. It then runs analyzeStreamLog on each section
 * and wraps the per-section reports with those line numbers in an AppLogReport.
 */
package com.ralrotor.app.log

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.regex.Pattern

/**
 * Markers are matched as exact plain substrings by split, contains and indexOf, so spacing and
 * case must match the log text exactly.
 */
val StreamStartLog = "VideoFragment : startPlayback -> openVideoStream"
/**
 * The backslash escapes Kotlin's string template, so the marker holds a literal dollar sign.
 */
val StreamWifiConnectedLog = "HubManager\$Hub : startStream - WiFi connected"

val StreamWifiScanLog = "HubWifiManager : WIFI-SCAN Got"
val StreamWifiScanFoundTargetLog = "HubWifiManager : WIFI-SCAN Found target ssid"
val StreamWifiNetworkExistedLog = "HubWifiManager : Found matching existing WiFiConfiguration"
val StreamWifiConnectionIssuedLog = "HubWifiManager : Issued connection to"
val StreamWifiConnectionTimedOutLog = "HubWifiManager : Connection timed out"
val StreamWifiConnectionAuthFailedLog = "HubWifiManager : Failed to authenticate wifi network"

val StreamProceedToVideoLog = "VideoFragment : HUB CHECK - no ota, no update"
val StreamAppIncompatibleLog = "VideoFragment : HUB CHECK - abort, update app"
val StreamHubUpdateLog = "VideoFragment : HUB CHECK - abort, do ota"

val StreamIssueStartLog = "HubManager\$Hub : Issuing startStream call with frame"
val StreamStartResponseLog = "HubManager\$Hub : startStream result: "
val StreamStartResponseSuccessLog = StreamStartResponseLog + "Success"
/**
 * Matches within the longer "HubManager$Hub" text, and the group captures only letters, so the
 * word stops at the first digit, space or punctuation.
 */
val StreamStartResponsePattern: Pattern = Pattern.compile("Hub : startStream result: ([a-zA-Z]+)")
val StreamConfigureResponsePattern: Pattern = Pattern.compile("Hub : configureStream '([a-zA-Z]+)' result: ([a-zA-Z]+)")
val StreamErrorPattern: Pattern = Pattern.compile("VideoFragment : Error occurred ([^\n]+)")
val StreamResponseSuccessLog = "Success"

/**
 * The unescaped dot matches any single character after "Event".
 */
val StreamStutterPattern: Pattern = Pattern.compile("New Loss Event. ([0-9]+) request losses")
val StreamStallLog = "VideoStallMonitor : Notified of new state "

@Throws(IOException::class)
fun analyzeAppLog(appLog: File): AppLogReport {
    val builder = StringBuilder()

    // readLine drops line terminators and the loop appends '\n' after each line, so CRLF input
    // becomes '\n' and the later line counting stays consistent.
    BufferedReader(FileReader(appLog)).use { logReader ->
        do {
            val line = logReader.readLine()
            line?.let { builder.append(it).append('\n') }
        } while (line != null)
    }

    val logContents = builder.toString()
    return analyzeAppLog(logContents)
}

fun analyzeAppLog(appLog: String): AppLogReport {
    val (streamLogs, streamStartLineNos) = parseStreamLogs(appLog)

    val streamLogReports = streamLogs.map { streamLog -> analyzeStreamLog(streamLog) }

    return AppLogReport(
        streamLogReports,
        streamStartLineNos,
    )
}

/**
 * Each section runs from the text right after one StreamStartLog occurrence up to the next
 * occurrence or the end; the marker itself is removed. Text before the first marker is dropped,
 * and a log without the marker yields two empty lists.
 */
private fun parseStreamLogs(appLog: String): Pair<List<String>, List<Int>> {
    val appLogParts = appLog.split(StreamStartLog)

    val streamStartLineNos = mutableListOf<Int>()
    var lineNumber = 1
    for (i in 0..appLogParts.size - 2) {
        lineNumber += appLogParts[i].count { c -> c == '\n' }
        streamStartLineNos.add(lineNumber)
    }

    val streamLogs = appLogParts.slice(1..appLogParts.size - 1)
    return streamLogs to streamStartLineNos
}

fun analyzeStreamLog(streamLog: String): StreamLogReport {
    // get the part of the log preceding any wifi connection results or input log if no results
    // to avoid false positives from checking the string for connection
    var wifiScanPerformedEndIdx = streamLog.indexOf(StreamWifiConnectedLog)
    // Later entries override earlier ones, so the cut point is the index of the last listed marker
    // that is present, not the earliest position. With both Connected and TimedOut present, the
    // cut falls at the TimedOut text.
    for (eventLog in arrayOf(
        StreamWifiConnectedLog,
        StreamWifiConnectionTimedOutLog,
        StreamWifiConnectionAuthFailedLog,
    )) {
        val index = streamLog.indexOf(eventLog)
        if (index > -1) {
            wifiScanPerformedEndIdx = index
        }
    }
    if (wifiScanPerformedEndIdx == -1) {
        wifiScanPerformedEndIdx = streamLog.length
    }

    val wifiScanSearchLog = streamLog.substring(0, wifiScanPerformedEndIdx)

    val wifiScanPerformed = wifiScanSearchLog.contains(StreamWifiScanLog)
    val wifiNetworkScanResult = when {
        !wifiScanPerformed -> StreamLogReport.WifiNetworkScanResult.NoScanPerformed
        // Looks for the target across the whole section, not just the part before the cut.
        streamLog.contains(StreamWifiScanFoundTargetLog) ->
            StreamLogReport.WifiNetworkScanResult.PresentInScan
        else -> StreamLogReport.WifiNetworkScanResult.NotPresentInScan
    }

    val wifiConnectionRequestIssuedIdx = streamLog.indexOf(StreamWifiConnectionIssuedLog)
    val wifiNetworkExistedIdx = streamLog.indexOf(StreamWifiNetworkExistedLog)
    val wifiConnectionRequestIssued = wifiConnectionRequestIssuedIdx > -1

    // existing config should be found before request is issued
    val wifiConnectionRequest = when {
        !wifiConnectionRequestIssued -> StreamLogReport.WifiConnectionRequest.NotIssued
        // With the existing-config text at index 40 and the issued text at 120, the result is
        // ExistingNetwork. If the existing-config text appears only after the request, the result
        // is NewNetwork.
        wifiNetworkExistedIdx > -1 && wifiNetworkExistedIdx < wifiConnectionRequestIssuedIdx ->
            StreamLogReport.WifiConnectionRequest.ExistingNetwork
        else -> StreamLogReport.WifiConnectionRequest.NewNetwork
    }

    // Connected wins over TimedOut. A section with neither marker, including one that never
    // attempted a connection, reports Failed.
    val wifiConnectionResult = when {
        streamLog.contains(StreamWifiConnectedLog) -> StreamLogReport.WifiConnectionResult.Connected
        streamLog.contains(StreamWifiConnectionTimedOutLog) ->
            StreamLogReport.WifiConnectionResult.TimedOut
        else -> StreamLogReport.WifiConnectionResult.Failed
    }

    // Checked in priority order, so if several outcomes appear, the first matching branch decides.
    val postConnectionDestination = when {
        streamLog.contains(StreamProceedToVideoLog) -> StreamLogReport.PostConnectionDestination.StartStream
        streamLog.contains(StreamAppIncompatibleLog) -> StreamLogReport.PostConnectionDestination.AppIncompatible
        streamLog.contains(StreamHubUpdateLog) -> StreamLogReport.PostConnectionDestination.CompatUpdate
        else -> StreamLogReport.PostConnectionDestination.Error
    }

    var startStreamResultType = StreamLogReport.StreamResultType.DidNotIssue
    var startStreamError: String? = null
    var streamStallsDetected = false
    val configureStreamResultsArrayList = mutableListOf<StreamLogReport.StreamResult>()
    var otherErrorDescription: String? = null
    var streamStutterDetected = false

    // Success needs both the issue text and a "Success" response somewhere in the section. Stall,
    // stutter, configure and other-error details are gathered only in this case.
    if (streamLog.contains(StreamIssueStartLog) && streamLog.contains(StreamStartResponseSuccessLog)) {
        startStreamResultType = StreamLogReport.StreamResultType.Success
        streamStallsDetected = streamLog.contains(StreamStallLog)
        val stutterMatcher = StreamStutterPattern.matcher(streamLog)
        while (stutterMatcher.find()) {
            // For losses of 2 and then 5, the 2 is ignored and the 5 sets the flag and stops the
            // scan.
            val requestsLost = stutterMatcher.group(1).toInt()
            // more than 3 lost requests counts as a stutter
            if (requestsLost > 3) {
                streamStutterDetected = true
                break
            }
        }

        val configMatcher = StreamConfigureResponsePattern.matcher(streamLog)
        // Results are added in log order. Any result word other than "Success" is stored as an
        // Error together with that word.
        while (configMatcher.find()) {
            val configureResult = configMatcher.group(2)
            if (configureResult == StreamResponseSuccessLog) {
                configureStreamResultsArrayList.add(
                    StreamLogReport.StreamResult(StreamLogReport.StreamResultType.Success)
                )
            } else {
                configureStreamResultsArrayList.add(
                    StreamLogReport.StreamResult(StreamLogReport.StreamResultType.Error, configureResult)
                )
            }
        }

        val otherErrMatcher = StreamErrorPattern.matcher(streamLog)
        // Only the first error line is kept, captured up to the end of its line.
        if (otherErrMatcher.find()) {
            otherErrorDescription = otherErrMatcher.group(1)
        }

    } else if (streamLog.contains(StreamStartResponseLog)) {
        startStreamResultType = StreamLogReport.StreamResultType.Error
        val matcher = StreamStartResponsePattern.matcher(streamLog)
        if (matcher.find()) {
            startStreamError = matcher.group(1)
        }
    }

    return StreamLogReport(
        wifiNetworkScanResult,
        wifiConnectionRequest,
        wifiConnectionResult,
        postConnectionDestination,
        StreamLogReport.StreamResult(startStreamResultType, startStreamError),
        streamStallsDetected,
        streamStutterDetected,
        otherErrorDescription,
        configureStreamResultsArrayList.toTypedArray(),
    )
}
