/*
 * Carries an optional screenshot and hub frame for feedback, plus show and dismissal hooks.
 */
package com.ralrotor.app.ui.fragment.feedback

import com.ralrotor.firemarshal.av.HubFrame

import java.io.File

abstract class FeedbackData(
    var screenshotFile: File?,
    val hubFrame: HubFrame?
) {
    abstract fun onDismissed()
    abstract fun onShow()
}
