/*
 * Shows the primary hub's Wi-Fi password on a settings screen and lets the user copy it to the
 * clipboard. onViewCreated subscribes to the hub lookup and delivers the result on the main thread
 * into the passcode text. onDestroyView cancels that subscription so a late result cannot write
 * into a discarded view.
 */
package com.ralrotor.app.ui.fragment.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.ralrotor.app.R
import com.ralrotor.firemarshal.hub.HubManager

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

import timber.log.Timber

class ConnectMorePhonesFragment: AbstractSettingsFragment() {


    var clipboardManager: ClipboardManager? = null
    private var hubSubscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_connect_more_phones, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val passcodeTextView = view.findViewById(R.id.passcode_text) as TextView
        val copyPassCodeButton = view.findViewById<View>(R.id.copy_password_button)
        clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        // If the lookup fails, only a warning is logged and the passcode text is left unchanged.
        hubSubscription = HubManager.getSharedInstance(context).getPrimaryHub()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    passcodeTextView.text = it.wifiPassword
                }, {
                    Timber.w("Failed to get hub")
                })

        copyPassCodeButton.setOnClickListener {
            // This copies whatever the text view shows at tap time, so a tap before the hub
            // arrives copies the view's earlier content.
            val clip = ClipData.newPlainText("RV Password", passcodeTextView.text)
            clipboardManager?.setPrimaryClip(clip)
            Toast.makeText(context, R.string.saved_to_clipboard, Toast.LENGTH_SHORT).show()
        }

    }

    override fun onDestroyView() {
        hubSubscription?.unsubscribe()
        hubSubscription = null
        super.onDestroyView()
    }

    override fun getSettingsTitle(): String {
        return getString(R.string.connect_more_phones_title)
    }

}
