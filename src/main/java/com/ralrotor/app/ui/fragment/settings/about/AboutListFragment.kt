/*
 * Lists every hub reported by HubManager in a RecyclerView and lets the user open one of them in
 * AboutSettingsActivity. onViewCreated builds the adapter and then subscribes to
 * HubManager.allHubs. Each emitted list is passed to HubListAdapter.updateHubList, which records a
 * fallback date and redraws all rows. onBindViewHolder numbers each row and formats its "added"
 * date, and a tap on a row hands the row's title and hub to the activity.
 */
package com.ralrotor.app.ui.fragment.settings.about

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ralrotor.app.R
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.activity.AboutSettingsActivity
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.hub.HubManager

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class AboutListFragment : AbstractSettingsFragment() {
    /**
     * Stays null until onViewCreated runs, so the subscription callback reaches it through a safe
     * call.
     */
    private var adapter: HubListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_about_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appContext = context.applicationContext
        val hubManager = HubManager.getSharedInstance(appContext)
        val hubRecyclerView: RecyclerView = view.findViewById(R.id.about_hub_list)
        // Requires the host to be AboutSettingsActivity, because the `as` cast throws for any
        // other activity.
        adapter = HubListAdapter(activity as AboutSettingsActivity)
        hubRecyclerView.adapter = adapter
        hubRecyclerView.addItemDecoration(DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL_LIST, true, R.color.grey_text_border))
        hubRecyclerView.layoutManager = LinearLayoutManager(appContext)

        // Results are observed on the main thread because updateHubList changes adapter state and
        // calls notifyDataSetChanged. Each emission replaces the whole list.
        hubManager.allHubs
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action1<ArrayList<HubManager.Hub>> {
                    override fun call(hubList: ArrayList<HubManager.Hub>?) {
                        adapter?.updateHubList(hubList!!)
                    }
                })
    }

    override fun getSettingsTitle(): String {
        return getString(R.string.about)
    }

    class HubListAdapter(var activity: AboutSettingsActivity) : RecyclerView.Adapter<HubViewHolder>() {
        var hubList: ArrayList<HubManager.Hub>? = null
        /**
         * Stays 0 until a list with at least two hubs arrives, and is used only for hubs that have
         * no date of their own.
         */
        private var oldestDate: Long = 0
        /**
         * The formatter and the Date below are shared by every bind: date.time is set just before
         * each format call.
         */
        private val DATE_FORMAT = SimpleDateFormat("MMMM d, yyyy", Locale.US)
        private val date = Date()
        /**
         * The click listeners read the activity through this reference and do nothing once it has
         * been cleared.
         */
        val weakReferenceActivity: WeakReference<AboutSettingsActivity> = WeakReference(activity)
        val context: Context = activity.applicationContext
        val layoutInflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItemCount(): Int {
            return hubList?.size?: 0
        }

        override fun onBindViewHolder(holder: HubViewHolder, position: Int) {
            val hub = hubList?.get(position)
            // Rows count down from the list size, so with 3 hubs positions 0, 1 and 2 are titled
            // 3, 2 and 1. The value is 1 when there is no list.
            val hubItemNumber = hubList?.size?.let { it - position } ?: 1
            val hubTitle = String.format("%s %s", context.getString(R.string.intro_content_product), hubItemNumber)
            holder.hubNameTextView.text = hubTitle

            val timeString: String
            // A dateAdded of 0 counts as unknown and sends the row to the "before" branch.
            if (hub != null && hub.dateAdded != 0L) {
                date.time = hub.dateAdded
                timeString = DATE_FORMAT.format(date)
            } else { // No own date: shown as added before the oldest known date
                date.time = oldestDate
                timeString = context.getString(R.string.before, DATE_FORMAT.format(date))
            }
            holder.hubDateTextView.text = context.getString(R.string.added, timeString)
            // The hub passed to the activity may be null if the list is missing.
            holder.itemView.setOnClickListener {
                weakReferenceActivity.get()?.showSingleHubFragment(hubTitle, hub, true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): HubViewHolder {
            val view = layoutInflater.inflate(R.layout.hub_item_about, parent, false)
            return HubViewHolder(view)
        }

        fun updateHubList(hubList: ArrayList<HubManager.Hub>) {
            // The oldest date is taken from the second-to-last hub in the list, if there is one
            oldestDate = hubList.getOrNull((hubList.size)-2)?.dateAdded ?: 0L
            this.hubList = hubList
            // Redraws every row, so all titles are renumbered to match the new size.
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up both text views once per inflated row, so rebinding only sets their text.
     */
    class HubViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val hubNameTextView: TextView = itemView.findViewById(R.id.hub_name_text_view)
        val hubDateTextView: TextView = itemView.findViewById(R.id.hub_date_text_view)
    }
}
