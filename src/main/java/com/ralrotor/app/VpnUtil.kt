/*
 * Decides whether to warn the user about a VPN by checking for an active tun0 interface and a
 * connected mobile network. The dialog is shown only when both checks pass. Its positive button
 * opens the VPN settings where the platform has them, and the caller's dismiss listener runs
 * however the dialog closes.
 */
package com.ralrotor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.provider.Settings
import java.net.NetworkInterface
import java.net.SocketException
import timber.log.Timber

/**
 * Shows a dialog telling the user to shut off a vpn connection when both a vpn connection and a
 * cell network are active. Returns whether the dialog was shown.
 */
fun showVpnDialogIfNecessary(activity: Activity?, onDismissListener: DialogInterface.OnDismissListener): Boolean {
    // A null activity means no dialog and a false result.
    val context = activity?.applicationContext ?: return false

    val vpnDetected = hasVpnConnection(context)
    val cellDetected = hasCellNetwork(context)

    Timber.d("Device %s a vpn connection and %s a cell network.", if (vpnDetected) "has" else "doesn't have", if (cellDetected) "has" else "doesn't have")

    if (vpnDetected && cellDetected) {
        Timber.d("Found a vpn connection with cell network. Show vpn problem dialog")
        // The activity cannot be null here, because the early return above already handled that
        // case.
        showVpnDialog(activity!!, onDismissListener)
        return true
    }

    return false
}

/**
 * Treats an interface named tun0 that is up and has at least one address as a VPN. A
 * SocketException while listing interfaces counts as no VPN.
 */
private fun hasVpnConnection(context: Context): Boolean {
    try {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
        for (netInf in networkInterfaces) {
            if (netInf.isUp && netInf.interfaceAddresses.size != 0) {
                if ("tun0" == netInf.name) {
                    Timber.d("Found vpn")
                    return true
                }
            }
        }
    } catch (e: SocketException) {
        // Ignore this and report no vpn connection

    }

    return false
}

private fun isCellNetwork(networkInfo: NetworkInfo?): Boolean {
    return networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE && networkInfo .isConnected
}

private fun hasCellNetwork(context: Context): Boolean {
    val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Below Lollipop, no network is scanned, so this always reports no cell network.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val networks = connManager.allNetworks
        for (network in networks) {
            val networkInfo = connManager.getNetworkInfo(network)
            if (isCellNetwork(networkInfo)) {
                return true
            }
        }
    }

    return false
}

private fun showVpnDialog(activity: Activity, dismissListener: DialogInterface.OnDismissListener) {
    AlertDialog.Builder(activity)
            .setTitle(R.string.vpn_turn_off_title)
            .setMessage(R.string.vpn_permission_msg)
            .setPositiveButton(R.string.go_to_settings) { dialog, which ->
                val intent: Intent
                // VPN settings exist as an intent action from Android N; older versions open the
                // general settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = Intent(Settings.ACTION_VPN_SETTINGS)
                } else {
                    intent = Intent(Settings.ACTION_SETTINGS)
                }
                // Starts the settings screen in a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                activity?.startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { dialog, which -> }
            .setOnDismissListener(dismissListener)
            .show()
}
