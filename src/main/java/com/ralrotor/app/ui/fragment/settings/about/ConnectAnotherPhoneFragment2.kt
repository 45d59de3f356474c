/*
 * Second screen of the "connect another phone" flow. It builds its instruction text the way the
 * first screen does, inserting the bold phrase into a format string and bolding it with
 * ViewUtils.setSpannableBold, and it sets up no navigation of its own.
 */
package com.ralrotor.app.ui.fragment.settings.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

class ConnectAnotherPhoneFragment2 : AbstractSettingsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_connect_another_phone2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val anotherPhoneInstructionsTv = view.findViewById<TextView>(R.id.another_phone_instructions1)

        val anotherPhoneInstructionsBold = getString(R.string.add_another_phone_bold_text)
        // The same phrase is inserted here and bolded below, so the span covers exactly the
        // inserted text.
        val anotherPhoneInstructions = getString(R.string.another_phone_instructions3, anotherPhoneInstructionsBold)
        ViewUtils.setSpannableBold(anotherPhoneInstructionsTv, anotherPhoneInstructions,
                anotherPhoneInstructionsBold)

    }

    override fun getSettingsTitle(): String {
        return getString(R.string.connect_another_phone_title)
    }
}
