/*
 * Records the outcome of each stage of a connect-and-stream attempt (WiFi scan, connection request
 * and result, where the app went after connecting, and the start and configure stream calls) and
 * reduces it to a verdict and a one-line summary. isSuccess judges only the stream results and the
 * extra error text. toString checks that verdict first, then walks the stages from latest to
 * earliest and names the first failure it finds.
 */
package com.ralrotor.app.log

data class StreamLogReport(val wifiNetworkScanResult: WifiNetworkScanResult, val wifiConnectionRequest: WifiConnectionRequest, val wifiConnectionResult: WifiConnectionResult, val postConnectionDestination: PostConnectionDestination, val startStreamResult: StreamResult, val streamStallsDetected: Boolean, val streamStutterDetected: Boolean, val otherErrorDescription: String? = null, val configureStreamResults: Array<StreamResult>? = null) {
    enum class WifiNetworkScanResult {
        PresentInScan, NotPresentInScan, NoScanPerformed
    }
    enum class WifiConnectionRequest {
        NewNetwork, ExistingNetwork, NotIssued
    }
    enum class WifiConnectionResult {
        Connected, TimedOut, Failed
    }
    enum class PostConnectionDestination {
        CompatUpdate, AppIncompatible, StartStream, Error
    }
    enum class StreamResultType {
        Success, Error, DidNotIssue
    }
    data class StreamResult(val type: StreamResultType, val errorStr: String? = null) {
        fun isSuccess() = type == StreamResultType.Success
        fun isError() = type == StreamResultType.Error
    }

    /**
     * Success needs startStream to succeed, no configureStream result of type Error, and no
     * otherErrorDescription. DidNotIssue configure results do not count as failures, and a null
     * array counts as none.
     */
    fun isSuccess(): Boolean {
        if (startStreamResult.isSuccess()) {
            configureStreamResults?.forEach {
                if (it.isError())
                    return false
            }
            return otherErrorDescription == null
        }
        return false
    }

    override fun toString() = when {
        isSuccess() -> if (streamStallsDetected || streamStutterDetected) {
            // Stalls win: if both flags are set, the message mentions only stalls.
            val msg = "Successful stream with" + if (streamStallsDetected) " stalls" else " stutters"
            msg + when (wifiNetworkScanResult) {
                WifiNetworkScanResult.NoScanPerformed -> " and no WiFi scan"
                else -> " and WiFi scan"
            }
        } else {
            "Successful stream"
        }
        else -> when {
            startStreamResult.isSuccess() -> {
                var errorMessage = ""
                var hasError = false
                configureStreamResults?.forEach {
                    if (it.isError()) {
                        // Each failed configure adds its errorStr and a space; a null errorStr is
                        // appended as the text "null".
                        errorMessage += it.errorStr + " "
                        hasError = true
                    }
                }
                when {
                    // The number is the array size, not the position of the failing call; three
                    // results with the second failing still report "#3".
                    hasError -> "configureStream #${configureStreamResults!!.size} failed with $errorMessage"
                    otherErrorDescription != null -> "error occurred after startStream: ${otherErrorDescription}"
                    else -> "Interrupted stream"
                }
            }
            startStreamResult.isError() -> "startStream failed with ${startStreamResult.errorStr}"
            // Reached only when startStream was DidNotIssue, so the destination and then the WiFi
            // result explain why streaming never began.
            postConnectionDestination == PostConnectionDestination.AppIncompatible -> "App was incompatible"
            postConnectionDestination == PostConnectionDestination.CompatUpdate -> "Hub required update"
            wifiConnectionResult == WifiConnectionResult.TimedOut -> {
                "WiFi connection timed out" + when (wifiNetworkScanResult) {
                    WifiNetworkScanResult.PresentInScan -> " but SSID was present in scan"
                    WifiNetworkScanResult.NotPresentInScan -> " and SSID was not present in scan"
                    WifiNetworkScanResult.NoScanPerformed -> " and no scan was performed"
                }
            }
            wifiConnectionResult == WifiConnectionResult.Failed -> "WiFi connection failed"
            else -> "Interrupted stream"
        }
    }
}
