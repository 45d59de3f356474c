/*
 * Shows the app's URL set as editable label/value rows. On start it loads the current URLs, and
 * the reset button pulls a fresh set; the save button writes the edited rows back. Loaded URLs are
 * turned into six labelled pairs with the scheme stripped and handed to the adapter, whose per-row
 * text watchers write edits straight into the adapter's list. Save rebuilds a UrlListInfo from
 * that same list by label. Reset hides the reset label and shows a progress bar until the sync's
 * success or error handler restores them, and isSyncing keeps a second tap from starting another
 * sync meanwhile.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.ralrotor.app.InternetManager
import com.ralrotor.app.R
import com.ralrotor.app.rest.UrlListInfo
import com.ralrotor.app.rest.UrlLoader
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class UrlListDevSettingsFragment : AbstractSettingsFragment() {

    private var internetManager: InternetManager? = null

    private var urlLoader: UrlLoader? = null

    private var progressView: ProgressBar? = null

    private var resetText: TextView? = null

    /**
     * Set on a reset tap and cleared only in completedUrlSync, which runs on both sync success and
     * sync error, so it blocks overlapping syncs.
     */
    private var isSyncing: Boolean = false

    /**
     * The save button reads its urlList back, and that list is changed in place by the row text
     * watchers as the user types.
     */
    private var urlListAdapter: UrlListAdapter? = null

    override fun getSettingsTitle(): String {
        return getString(R.string.urls_list)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_url_list_dev_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Started in onStart and stopped in onStop, so the manager is held for the fragment's
        // visible lifetime.
        internetManager = InternetManager.getSharedInstance(context.applicationContext)
        val applicationContext = context.applicationContext
        urlLoader = UrlLoader.getSharedInstance(applicationContext)

        resetText = view.findViewById(R.id.reset_text) as TextView
        progressView = view.findViewById(R.id.reset_progress) as ProgressBar

        val urlListRecyclerView = view.findViewById(R.id.urls_list) as RecyclerView
        urlListAdapter = UrlListAdapter(applicationContext)
        urlListRecyclerView.adapter = urlListAdapter
        urlListRecyclerView.addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL_LIST, true))
        urlListRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // The UI is switched to its busy state before syncUrls is called, so the progress bar
        // shows even if the sync answers quickly.
        view.findViewById<View>(R.id.reset_btn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isSyncing) {
                    isSyncing = true
                    if (resetText != null) {
                        resetText!!.visibility = View.GONE
                    }

                    if (progressView != null) {
                        progressView!!.visibility = View.VISIBLE
                    }

                    syncUrls()
                }
            }
        })

        view.findViewById<View>(R.id.save_btn).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // urlList stays null until a load or sync has delivered data, so tapping save
                // before then updates nothing and shows no toast.
                val cachedUrlListInfo = if (urlListAdapter != null) urlListAdapter!!.urlList else null
                cachedUrlListInfo?.let {
                    if (urlLoader != null) {
                        urlLoader!!.updateUrlList(convertListToUrlObject(cachedUrlListInfo))
                    }
                    Toast.makeText(context, "Saved", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    override fun onStart() {
        super.onStart()
        if (internetManager != null) {
            internetManager!!.start("TYPE_ANY")
        }

        // Each onStart makes a new subscription, and results are observed on the main thread
        // because they go straight into the adapter.
        urlLoader?.let {
            it.getUrls()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    urlListAdapter?.updateUrls(extractUrlListInfoIntoList(data))
                })
        }
    }

    override fun onStop() {
        super.onStop()
        if (internetManager != null) {
            internetManager!!.stop()
        }
    }

    private fun syncUrls() {
        val applicationContext = context.applicationContext
        // Success and error both end in completedUrlSync, which re-enables the reset button and
        // restores the idle UI.
        UrlLoader.getSharedInstance(applicationContext).syncUrls()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        object: Action1<UrlListInfo> {
                            override fun call(urlListInfo: UrlListInfo) {
                                urlSyncSuccess(urlListInfo)
                            }
                        },
                        object: Action1<Throwable> {
                            override fun call(error: Throwable) {
                                failedUrlSync(error.message)
                            }
                        })

    }

    /**
     * The error's message is shown when it has non-whitespace text, otherwise a fixed fallback;
     * for example, a message of two spaces shows the fallback.
     */
    private fun failedUrlSync(error: String?) {
        completedUrlSync()

        if (error != null && !error.isBlank()) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "Failed to get url list", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Replaces the adapter's list wholesale, so any unsaved edits in the rows are dropped.
     */
    private fun urlSyncSuccess(urlListInfo: UrlListInfo) {
        completedUrlSync()

        if (urlListAdapter != null) {
            urlListAdapter!!.updateUrls(extractUrlListInfoIntoList(urlListInfo))
        }
    }

    /**
     * Returns to the idle state: the reset label is visible, the progress bar is gone, and the
     * next reset tap can start a sync.
     */
    private fun completedUrlSync() {
        isSyncing = false
        if (resetText != null) {
            resetText!!.visibility = View.VISIBLE
        }

        if (progressView != null) {
            progressView!!.visibility = View.GONE
        }
    }

    /**
     * Rows are built in a fixed order: Website, Support, AccountsAPI, OTA, Logging, Shop. These
     * labels must match the keys convertListToUrlObject switches on, or saved values are lost.
     */
    private fun extractUrlListInfoIntoList(urlListInfo: UrlListInfo) : ArrayList<Pair<String, String>> {
        val results: ArrayList<Pair<String, String>> = ArrayList()

        results.add(Pair("Website", removeScheme(urlListInfo.getWebsiteUrl())))
        results.add(Pair("Support", removeScheme(urlListInfo.getSupportUrl())))
        results.add(Pair("AccountsAPI", removeScheme(urlListInfo.getAccountsApiUrl())))
        results.add(Pair("OTA", removeScheme(urlListInfo.getOtaUrl())))
        results.add(Pair("Logging", removeScheme(urlListInfo.getLoggingUrl())))
        results.add(Pair("Shop", removeScheme(urlListInfo.getShopUrl())))
        return results
    }

    /**
     * Maps rows back by label. A label missing from the list leaves that field null, an unknown
     * label is ignored, and a repeated label keeps its last value.
     */
    private fun convertListToUrlObject(urlList: ArrayList<Pair<String, String>>) : UrlListInfo {
        var website: String? = null
        var support: String? = null
        var account: String? = null
        var ota: String? = null
        var log: String? = null
        var shopping: String? = null
        for (urlItem in urlList) {
            val urlVal = urlItem.second
            when (urlItem.first) {
                "Website" -> {
                    website = urlVal
                }
                "Support" -> {
                    support = urlVal
                }
                "AccountsAPI" -> {
                    account = urlVal
                }
                "OTA" -> {
                    ota = urlVal
                }
                "Logging" -> {
                    log = urlVal
                }
                "Shop" -> {
                    shopping = urlVal
                }
            }
        }

        return UrlListInfo(website, support, account, ota, log, shopping)
    }

    private fun removeScheme(url: String) : String {
        return when {
            url.contains("https://") -> url.substringAfter("https://")
            url.contains("http://") -> url.substringAfter("http://")
            else -> url
        }
    }

    /**
     * Displays rows from urlList and writes edits back into that same list, so whoever holds the
     * list sees the current edits.
     */
    public class UrlListAdapter constructor(context: Context): RecyclerView.Adapter<UrlListViewHolder>() {

        val inflater: LayoutInflater = LayoutInflater.from(context)

        /**
         * Null means no data yet, and getItemCount then reports 0 rows.
         */
        public var urlList: ArrayList<Pair<String, String>>? = null

        /**
         * Keeps the given list reference rather than copying it, so the watchers' edits change the
         * caller's list too.
         */
        fun updateUrls(urlList: ArrayList<Pair<String, String>>?) {
            this.urlList = urlList
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return if (urlList != null) { urlList!!.size } else { 0 }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): UrlListViewHolder {
            val view = inflater.inflate(R.layout.url_item_view, parent, false)
            return UrlListViewHolder(view)
        }

        override fun onBindViewHolder(holder: UrlListViewHolder, position: Int) {
            // Detach the watcher of the previous binding so setText below doesn't overwrite another row
            if (holder.getTextWatcher() != null) {
                holder.getUrlValueEditText().removeTextChangedListener(holder.getTextWatcher())
            }

            // The position is fixed at bind time; the watcher created below writes to this index
            // until the holder is rebound.
            var urlItem: Pair<String, String>? = urlList?.get(position)
            val key: String? = urlItem?.first
            var value: String? = urlItem?.second
            holder.getUrlKeyTextView().text = key
            // The value is set before the new watcher is attached, so filling the field does not
            // trigger a write back into the list.
            holder.getUrlValueEditText().setText(value)
            holder.setTextWatcher(object:
                    TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    value = s.toString()

                    if (key != null && value != null) {
                        // Replaces the pair at the bound index with the same label and the new
                        // text on every keystroke.
                        urlList?.set(position, Pair(key, value!!))
                    }
                }
            })
            // The watcher is stored on the holder before it is attached, so the next bind can find
            // and remove it.
            holder.getUrlValueEditText().addTextChangedListener(holder.getTextWatcher())
        }
    }

    /**
     * Keeps the row's views and the watcher currently attached to its EditText, so a rebind can
     * detach that watcher first.
     */
    public class UrlListViewHolder constructor(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val urlKeyTextView: TextView = itemView.findViewById(R.id.url_key) as TextView
        private val urlValueEditText: EditText = itemView.findViewById(R.id.url_value) as EditText
        private var textWatcher: TextWatcher? = null

        fun getUrlKeyTextView(): TextView {
            return urlKeyTextView
        }

        fun getUrlValueEditText(): EditText {
            return urlValueEditText
        }

        fun getTextWatcher(): TextWatcher? {
            return this.textWatcher
        }

        fun setTextWatcher(textWatcher: TextWatcher?) {
            this.textWatcher = textWatcher
        }
    }
}
