/*
 * AbstractDevPreferenceFragment builds developer settings screens row by row at runtime.
 * Subclasses supply the container through parentView and call the add methods in display order,
 * and each call appends one or more views to that container. Row height comes from a dimension
 * resource that is read in onViewCreated, so rows should be added after super.onViewCreated has
 * run. Before that, itemHeight is 0. Text rows bring their own separator line above them, while
 * toggle rows do not. If parentView is null, rows are still built but never attached.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.ViewUtils
import com.ralrotor.app.ui.activity.DeveloperPreferenceActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

abstract class AbstractDevPreferenceFragment : AbstractSettingsFragment() {
    /**
     * Pixel height applied to every text, toggle and empty row. It stays 0 until onViewCreated
     * reads it from the dimension resource.
     */
    var itemHeight: Int = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        itemHeight = resources.getDimension(R.dimen.preference_item_container_height).toInt()
    }

    /**
     * Container that every add method appends to. A null value makes the add methods build their
     * views and then drop them.
     */
    abstract val parentView: ViewGroup?

    protected fun addViewWithText(@StringRes text: Int, onClickListener: View.OnClickListener?) {
        // Each text row is preceded by its own separator, so a run of text rows is divided by
        // lines without any extra calls.
        addLineSeparator()

        val view = View.inflate(context, R.layout.view_dev_pref_text, null)
        val textView = view.findViewById(R.id.text) as TextView
        textView.setText(text)

        // The row fills the parent's width at the fixed itemHeight, and its text is centred
        // vertically within that height.
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
        textView.gravity = Gravity.CENTER_VERTICAL
        view.setOnClickListener(onClickListener)

        parentView?.addView(view)
    }

    /**
     * The row's click moves to nextFragment through the hosting activity. It does nothing when the
     * host is not a DeveloperPreferenceActivity or when nextFragment is null.
     */
    protected fun addViewWithTextToNextFragment(@StringRes text: Int, nextFragment: Fragment?) {
        addViewWithText(text, object : View.OnClickListener {
            override fun onClick(it: View) {
                // The activity is read when the row is tapped, not when the row is built.
                val act = activity
                if (act is DeveloperPreferenceActivity && nextFragment != null) {
                    act.animateToNextFragment(nextFragment)
                }
            }
        })
    }

    protected fun addViewWithToggle(@StringRes text: Int, isInitiallyChecked: Boolean,
                                    toggleListener: ToggleListener) {
        val view = View.inflate(context, R.layout.view_dev_pref_toggle, null)
        val textView = view.findViewById(R.id.text) as TextView
        textView.setText(text)

        val switchCompat = view.findViewById(R.id.toggle) as SwitchCompat
        // Every toggle row inflates the same layout. A fresh generated id keeps the switches from
        // sharing R.id.toggle within one hierarchy.
        switchCompat.id = View.generateViewId()
        switchCompat.isChecked = isInitiallyChecked

        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
        // A tap anywhere on the row flips the switch first. The listener then sees the new state
        // through isChecked.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                switchCompat.toggle()
                toggleListener.onToggled(switchCompat)
            }
        })

        parentView?.addView(view)
    }

    /**
     * Adds a blank row of itemHeight with a separator line at its top, used as a gap between
     * groups of rows.
     */
    protected fun addEmptyView() {
        val line = lineSeparatorView
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(line)
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)

        parentView?.addView(layout)
    }

    protected fun addLineSeparator() {
        parentView?.addView(lineSeparatorView)
    }

    /**
     * The getter creates a new 1dp view on each access, because a view can have only one parent
     * and every separator needs its own instance.
     */
    private val lineSeparatorView: View
        get() {
            val lineSeparator = View(context)
            lineSeparator.layoutParams = LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPixel(context, 1f))
            lineSeparator.setBackgroundResource(R.color.grey_text_border)
            return lineSeparator
        }

    /**
     * onToggled is called after the switch has already changed its checked state.
     */
    protected interface ToggleListener {

        fun onToggled(switchCompat: SwitchCompat)
    }
}
