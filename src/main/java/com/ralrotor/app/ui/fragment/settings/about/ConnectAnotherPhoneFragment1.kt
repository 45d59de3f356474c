/*
 * First screen of the "connect another phone" flow. It fills the second instruction line from a
 * format string that takes a separate phrase, and ViewUtils.setSpannableBold then bolds that same
 * phrase inside the result. The Next button asks AboutSettingsActivity to show the second screen.
 */
package com.ralrotor.app.ui.fragment.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.activity.AboutSettingsActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

class ConnectAnotherPhoneFragment1 : AbstractSettingsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connect_another_phone1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val anotherPhoneInstructionsTv1 = view.findViewById<TextView>(R.id.another_phone_instructions1)
        val anotherPhoneInstructionsTv2 = view.findViewById<TextView>(R.id.another_phone_instructions2)

        // The same string is both inserted into the instructions and passed on as the text to
        // bold, so the bold span always matches the inserted phrase.
        val anotherPhoneInstructionsText2 = getString(R.string.add_another_phone_bold_text)
        val anotherPhoneInstructions = getString(R.string.another_phone_instructions2, anotherPhoneInstructionsText2)
        ViewUtils.setSpannableBold(anotherPhoneInstructionsTv2, anotherPhoneInstructions,
                anotherPhoneInstructionsText2)
        // The safe cast means a tap does nothing when the host is not AboutSettingsActivity.
        view.findViewById<View>(R.id.btn_next).setOnClickListener { (activity as? AboutSettingsActivity)?.showConnectAnotherPhone2() }
    }

    override fun getSettingsTitle(): String {
        return getString(R.string.connect_another_phone_title)
    }
}
