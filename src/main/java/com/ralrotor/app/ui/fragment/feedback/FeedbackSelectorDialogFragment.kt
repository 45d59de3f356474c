/*
 * Offers a bottom sheet where the user picks a feedback category, emails feedback or cancels.
 * Picking a category opens FeedbackSubtextDialogFragment with that type and the same FeedbackData.
 * The email options hand the data to AppLogUploader.showSendFeedbackDialog. Both paths set
 * openingAnotherDialog before dismiss(), so onDismiss skips feedbackData.onDismissed() and leaves
 * that report to whatever opens next. Any other dismissal, such as cancel, reports it here.
 */
package com.ralrotor.app.ui.fragment.feedback

import android.content.DialogInterface
import android.os.Bundle
import android.support.annotation.StringDef
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.ralrotor.app.R
import com.ralrotor.app.log.AppLogUploader

class FeedbackSelectorDialogFragment(val feedbackData: FeedbackData) : BottomSheetDialogFragment(),
    View.OnClickListener {

  /**
   * Set just before a dismiss that hands off to another dialog and never reset afterwards, so this
   * instance will not report the dismissal.
   */
  private var openingAnotherDialog = false

  /**
   * Limits type strings to the three constants below; the chosen value also becomes the title of
   * the next sheet.
   */
  @StringDef(value = [CROSS_TRAFFIC, AUTO_LAUNCH, ALERT])
  annotation class FeedbackType

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.dialog_fragment_feedback_selector, container, false)
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<View>(R.id.auto_launch_feedback).setOnClickListener(this)
    view.findViewById<View>(R.id.alert_feedback).setOnClickListener(this)
    view.findViewById<View>(R.id.cross_traffic_feedback).setOnClickListener(this)
    view.findViewById<View>(R.id.send_email).setOnClickListener(this)
    view.findViewById<View>(R.id.send_older_log).setOnClickListener(this)
    view.findViewById<View>(R.id.cancel).setOnClickListener(this)
  }

  override fun onStart() {
    super.onStart()
    // Lets the sheet show over the lock screen; the !! throws if the dialog has no window at this
    // point.
    dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.auto_launch_feedback -> goToNextLevelView(AUTO_LAUNCH)
      R.id.alert_feedback -> goToNextLevelView(ALERT)
      R.id.cross_traffic_feedback -> goToNextLevelView(CROSS_TRAFFIC)
      // Both buttons lead to the same email flow with the same FeedbackData.
      R.id.send_email, R.id.send_older_log -> emailFeedback()
      R.id.cancel -> dismiss()
    }
  }

  private fun emailFeedback() {
    // With no attached activity the click does nothing, and the sheet stays open.
    if (activity != null) {
      AppLogUploader.showSendFeedbackDialog(activity!!, feedbackData)
      openingAnotherDialog = true
      dismiss()
    }
  }

  private fun goToNextLevelView(@FeedbackType feedbackType: String) {
    if (activity != null) {
      val feedbackDialog = FeedbackSubtextDialogFragment.createInstance(feedbackType, feedbackData)
      feedbackDialog.show(activity!!.supportFragmentManager, "Feedback Subtext")
      openingAnotherDialog = true
      dismiss()
    }
  }

  override fun onDismiss(dialog: DialogInterface?) {
    super.onDismiss(dialog)
    if (!openingAnotherDialog) {
      feedbackData.onDismissed()
    }
  }

  companion object {
    const val CROSS_TRAFFIC = "Cross Traffic"
    const val AUTO_LAUNCH = "Auto Launch"
    const val ALERT = "Alert"

    fun createInstance(feedbackData: FeedbackData): FeedbackSelectorDialogFragment {
      return FeedbackSelectorDialogFragment(feedbackData)
    }
  }
}
