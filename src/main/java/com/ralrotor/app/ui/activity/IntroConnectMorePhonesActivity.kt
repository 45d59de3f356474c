/*
 * Shows the connect-more-phones layout and adds no behaviour beyond what TimedActivity provides.
 */
package com.ralrotor.app.ui.activity

import android.os.Bundle
import com.ralrotor.app.R

class IntroConnectMorePhonesActivity : TimedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_connect_more_phones)
    }
}
