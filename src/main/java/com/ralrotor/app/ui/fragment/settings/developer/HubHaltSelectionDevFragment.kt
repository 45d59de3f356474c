/*
 * HubHaltSelectionDevFragment shows the choices 0 to 14 days as radio buttons and stores the one
 * picked as the hub halt day in DeveloperPreferenceManager. The adapter reads the stored day once
 * when it is constructed and keeps it in currentSelected. When a different row is tapped, the
 * adapter writes the new day, updates currentSelected and rebinds every row, so only the chosen
 * radio stays checked. Each list position equals the number of days it stands for.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import com.ralrotor.app.R
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.DeveloperPreferenceManager

class HubHaltSelectionDevFragment : AbstractSettingsFragment() {

    override fun getSettingsTitle(): String {
        return getString(R.string.hub_halt_test)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hub_halt_selection_dev, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter and the divider get the application context. The non-null assertion throws
        // if the fragment has no context.
        val context = context!!.applicationContext

        val haltDayList = view.findViewById(R.id.halt_time_list) as RecyclerView
        val haltDayAdapter = HaltDayAdapter(context)
        haltDayList.adapter = haltDayAdapter
        haltDayList.addItemDecoration(DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL_LIST, true, R.color.grey_text_border))
        haltDayList.layoutManager = LinearLayoutManager(context)
    }

    class HaltDayAdapter(context: Context) : RecyclerView.Adapter<HaltDayVH>() {

        /**
         * Largest day offered. getItemCount adds one so that 0 also has a row, which gives 15
         * rows.
         */
        private val MAX_DELAY_DAYS = 14

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private val dpm: DeveloperPreferenceManager = DeveloperPreferenceManager.getInstance(context)

        /**
         * Read from preferences only once, at construction. After that it changes only through row
         * taps.
         */
        private var currentSelected: Int = dpm.getHubHaltDay()

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HaltDayVH {
            val view: View = inflater.inflate(R.layout.view_hub_halt_day, parent, false)
            return HaltDayVH(view)
        }

        override fun getItemCount(): Int {
            return MAX_DELAY_DAYS + 1
        }

        override fun onBindViewHolder(holder: HaltDayVH, position: Int) {
            // The position is the day count, so position 3 shows "3 days" and stores 3 when
            // picked.
            val delayTime = position

            holder.radioItem.text = getStringForDay(delayTime)
            // At most one row is checked. If the stored day is outside 0 to 14, no row is checked.
            holder.radioItem.isChecked = delayTime == currentSelected
            // Holders are recycled, so the listener is set again on every bind to capture this
            // row's delayTime.
            holder.radioItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    // Tapping the row that is already selected writes nothing.
                    if (currentSelected != delayTime) {
                        dpm.setHubHaltDay(delayTime)
                        currentSelected = delayTime
                        // A full refresh is needed so that the previously checked row, which may
                        // be bound in another holder, gets unchecked.
                        notifyDataSetChanged()
                    }
                }
            })
        }

        private fun getStringForDay(day: Int): String {
            // Only 1 takes the singular, so 0 shows "0 days" and 1 shows "1 day".
            val pattern: String = if (day == 1) "%s day" else "%s days"
            return String.format(pattern, day)
        }
    }

    class HaltDayVH(view: View) : RecyclerView.ViewHolder(view) {
        val radioItem: RadioButton

        init {
            radioItem = view.findViewById(R.id.radio) as RadioButton
        }
    }
}
