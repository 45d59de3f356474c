/*
 * Shows a video error screen and counts each showing in preferences. Once the stored count exceeds
 * 3, the title becomes a fixed message and the content text carries a link that opens
 * ResetActivity. Below that count, the title comes from the launching intent. The settings button
 * opens settings and the retry button only closes this screen, while getRetryVideoIntent builds
 * the intent that carries the title.
 */
package com.ralrotor.app.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanThemeUI
import com.ralrotor.app.ui.view.clickspannable.ClickableSpanWithText
import com.ralrotor.app.ui.view.clickspannable.LinkClickableTextView

/**
 * Shows an error screen with options to retry or open the settings.
 */
class RetryVideoErrorActivity : LockScreenActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_retry_video_error)
        val alertTitleView = findViewById<View>(R.id.alert_text_title) as TextView
        val alertContentView = findViewById<View>(R.id.alert_text_content) as LinkClickableTextView
        val btnTextView = findViewById<View>(R.id.button_text) as TextView
        val settingsBtn = findViewById<View>(R.id.settings_btn)
        val retryBtn = findViewById<View>(R.id.video_error_btn)


        val pm: PreferencesManager = PreferencesManager.getInstance(applicationContext)
        // The count is raised before the check, so the showing that takes it from 3 to 4 is the
        // first to get the alternate message.
        pm.incrementErrorCount()
        if (pm.errorCount > 3) {
            alertTitleView.setText(R.string.try_something_else_title)



            // after more than 3 errors, offer a link to the reset screen
            val clickToObd1 = object : ClickableSpanThemeUI(applicationContext, R.string.try_something_else_obd) {
                override fun onClick(widget: View) {
                    startActivity(Intent(applicationContext, ResetActivity::class.java))
                }
            }

            alertContentView.setSpannableClickableView(R.string.try_something_else_text, *arrayOf<ClickableSpanWithText>(clickToObd1))
            alertContentView.visibility = View.VISIBLE


        } else {
            // When the intent has no title extra, the generic error text is used.
            alertTitleView.text = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.generic_error)

        }

        btnTextView.setText(R.string.try_again)

        settingsBtn.setOnClickListener {
            startActivity(Intent(applicationContext, SettingsPreferenceActivity::class.java))

            // Finishing after starting settings removes this screen, so going back from settings
            // does not return to it.
            finish()
        }

        retryBtn.setOnClickListener { finish() }
    }

    companion object {
        /**
         * Key shared by getRetryVideoIntent, which writes the title, and onCreate, which reads it.
         */
        private var EXTRA_TITLE = "extra_title"

        fun getRetryVideoIntent(context: Context, titleMsg: String): Intent {
            val retryVideoIntent = Intent(context, RetryVideoErrorActivity::class.java)
            retryVideoIntent.putExtra(EXTRA_TITLE, titleMsg)
            return retryVideoIntent

        }
    }
}
