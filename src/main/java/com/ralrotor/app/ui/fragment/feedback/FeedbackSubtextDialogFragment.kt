/*
 * Shows a second bottom sheet that turns a feedback type and one tapped option into a text note,
 * then sends it with the screenshot and hub frame. createInstance stores the type in the arguments
 * and sets feedbackData directly, and the type is read back from the arguments each time it is
 * used. The option labels are built from the type, and the tapped label itself becomes the note.
 * For example, type "Alert" gives "Alert: " followed by that label. Every dismissal, including the
 * one after sending, reports feedbackData?.onDismissed().
 */
package com.ralrotor.app.ui.fragment.feedback

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.log.AppLogUploader

import java.lang.ref.WeakReference

/**
 * Last step of the flow. With a null feedbackData, no screenshot or frame is sent and no dismissal
 * is reported. The type is kept in the arguments; feedbackData can't be, so it is null once the
 * framework has recreated the fragment.
 */
class FeedbackSubtextDialogFragment() : BottomSheetDialogFragment(), View.OnClickListener {

    /**
     * Assigned only in createInstance; the private setter keeps outside code from replacing it.
     */
    var feedbackData: FeedbackData? = null
        private set

    /**
     * Throws if the arguments are missing or lack the type, for example when the fragment is built
     * with the bare constructor.
     */
    @FeedbackSelectorDialogFragment.FeedbackType
    val type: String
        get() = arguments!!.getString(ARG_TYPE)!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_fragment_feedback_subtext, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTextAndSummary(view, type)

        view.findViewById<View>(R.id.missed).setOnClickListener(this)
        view.findViewById<View>(R.id.unexpected).setOnClickListener(this)
        view.findViewById<View>(R.id.good_job).setOnClickListener(this)
        view.findViewById<View>(R.id.cancel).setOnClickListener(this)

    }

    override fun onStart() {
        super.onStart()
        dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }

    private fun setTextAndSummary(rootView: View, type: String) {
        val feedbackTitle = rootView.findViewById<View>(R.id.feedback_title) as TextView
        val feedbackSummary = rootView.findViewById<View>(R.id.feedback_summary) as TextView
        val missedTextView = rootView.findViewById<View>(R.id.missed) as TextView
        val unexpectedTextView = rootView.findViewById<View>(R.id.unexpected) as TextView
        feedbackTitle.text = type
        // The lower-cased type fills the placeholder in the summary and in both option strings,
        // while the title keeps the original case.
        val typeLowerCase = type.toLowerCase()
        feedbackSummary.text = getString(R.string.choose_feedback_option, typeLowerCase)
        missedTextView.text = getString(R.string.missed, typeLowerCase)
        unexpectedTextView.text = getString(R.string.unexpected, typeLowerCase)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.missed, R.id.unexpected, R.id.good_job -> {
                // Sends the label exactly as the user saw it: setTextAndSummary built it for
                // missed and unexpected, and good_job keeps its layout text.
                val notes: CharSequence = (v as TextView).text
                val feedback = StringBuilder().append(type).append(": ").append(notes).toString()
                // The activity is wrapped in a weak reference and may already be null here; the
                // screenshot and frame are null when feedbackData is null.
                AppLogUploader.sendVideoFeedback(
                    WeakReference<Activity>(activity),
                    feedbackData?.screenshotFile,
                    feedbackData?.hubFrame, feedback, false
                )
                // This dismiss runs onDismiss, so the dismissal is reported after the send call
                // has been made.
                dismiss()
            }
            R.id.cancel -> dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        feedbackData?.onDismissed()
    }

    companion object {
        fun createInstance(
            @FeedbackSelectorDialogFragment.FeedbackType type: String,
            feedbackData: FeedbackData?
        ): FeedbackSubtextDialogFragment {
            val fragment = FeedbackSubtextDialogFragment()
            fragment.arguments = Bundle().apply { putString(ARG_TYPE, type) }
            fragment.feedbackData = feedbackData
            return fragment
        }

        private const val ARG_TYPE = "type"
    }
}
