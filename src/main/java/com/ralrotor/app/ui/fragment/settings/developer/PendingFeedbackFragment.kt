/*
 * Lists app logs that are still waiting to be uploaded and lets the user upload them with one
 * button. onViewCreated binds the views and the adapter, and onStart calls resetView. resetView
 * loads the pending logs, then shows either the list or the empty view and enables the button only
 * when there are items. Tapping the button runs sync: if the network is up it uploads at once,
 * otherwise it starts InternetManager and uploads on the first connectivity signal. When the
 * upload finishes, a toast is shown and resetView reloads the list and clears isSyncing.
 */
package com.ralrotor.app.ui.fragment.settings.developer

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.ralrotor.app.InternetManager
import com.ralrotor.app.R
import com.ralrotor.app.db.AppLog
import com.ralrotor.app.log.AppLogUploadManager
import com.ralrotor.app.ota.NetworkUtils
import com.ralrotor.app.ui.DividerItemDecoration
import com.ralrotor.app.ui.fragment.settings.AbstractSettingsFragment
import com.ralrotor.firemarshal.rx.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class PendingFeedbackFragment() : AbstractSettingsFragment() {
  /**
   * Set to true in sync and back to false only in resetView. While it is true, the click listener
   * ignores taps, so a second upload cannot start before the first one reports back.
   */
  private var isSyncing = false
  private var appLogUploadManager: AppLogUploadManager? = null
  private var internetManager: InternetManager? = null
  private var syncProgressBar: View? = null
  private var progressText: View? = null
  private var appLogsRecyclerView: RecyclerView? = null
  private var pendingAppLogsAdapter: PendingAppLogsAdapter? = null
  private var noAppLogsView: View? = null
  private var syncBtn: View? = null
  /**
   * Holds the one-shot wait for connectivity created by connectThenSync. Each new wait replaces
   * it, and onDestroyView cancels it.
   */
  private var connectSubscription: Subscription? = null

  override fun getSettingsTitle(): String {
    return getString(R.string.pending_feedback)
  }

  public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_pending_feedback, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The managers and the adapter get the application context, which is not tied to the
    // fragment's lifetime.
    val context = this.getContext().getApplicationContext()
    this.internetManager = InternetManager.getSharedInstance(context)
    // This instance only reads pending items for resetView, while syncImmediately uploads through
    // the shared instance.
    this.appLogUploadManager = AppLogUploadManager(context)
    this.syncProgressBar = view.findViewById(R.id.progress)
    this.progressText = view.findViewById(R.id.sync_text)
    this.appLogsRecyclerView = view.findViewById(R.id.app_log_items) as RecyclerView
    this.noAppLogsView = view.findViewById(R.id.no_items_tv)
    this.syncBtn = view.findViewById(R.id.sync_btn)

    syncBtn?.setOnClickListener(object : View.OnClickListener {
      public override fun onClick(v: View?) {
        if (!isSyncing) {
          sync()
        }
      }

    })

    this.pendingAppLogsAdapter = PendingAppLogsAdapter(context)
    this.appLogsRecyclerView?.setAdapter(this.pendingAppLogsAdapter)
    this.appLogsRecyclerView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL_LIST, true))
    this.appLogsRecyclerView?.setLayoutManager(LinearLayoutManager(context))

}
override fun onStart() {
    super.onStart()
    // The list is reloaded every time the fragment starts, including when it returns after being
    // stopped.
    this.resetView()
  }

  public override fun onStop() {
    super.onStop()
    if (this.internetManager != null) {
      // Stops the connection that connectThenSync may have started.
      this.internetManager!!.stop()
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Cancelling here means a late connectivity signal cannot call syncImmediately after the view
    // is gone.
    this.connectSubscription?.unsubscribe()
    this.connectSubscription = null
  }

  /**
   * Puts the screen back to idle (progress hidden, text shown, isSyncing false) before the item
   * query returns. The list is then filled on the main thread.
   */
  private fun resetView() {
    if (this.syncProgressBar != null) {
      this.syncProgressBar!!.setVisibility(View.GONE)
    }

    if (this.progressText != null) {
      this.progressText!!.setVisibility(View.VISIBLE)
    }

    this.isSyncing = false
    this.appLogUploadManager?.getItems()
        ?.observeOn(AndroidSchedulers.mainThread())
        ?.subscribe(object : Action1<List<AppLog>> {
          public override fun call(appLogItems: List<AppLog>?) {
            if (pendingAppLogsAdapter != null) {
              // The adapter's contents are replaced wholesale, so logs uploaded since the last
              // load disappear from the list.
              pendingAppLogsAdapter!!.resetItems(appLogItems!!)
            }

            // Visibility follows the adapter count. With 3 items the list shows and the button is
            // enabled; with 0 items the empty view shows and the button is disabled.
            if (pendingAppLogsAdapter != null && pendingAppLogsAdapter!!.getItemCount() > 0) {
              if (noAppLogsView != null) {
                noAppLogsView!!.setVisibility(View.GONE)
              }

              if (appLogsRecyclerView != null) {
                appLogsRecyclerView!!.setVisibility(View.VISIBLE)
              }

              if (syncBtn != null) {
                syncBtn!!.setEnabled(true)
              }
            }
            else {
              if (noAppLogsView != null) {
                noAppLogsView!!.setVisibility(View.VISIBLE)
              }

              if (appLogsRecyclerView != null) {
                appLogsRecyclerView!!.setVisibility(View.GONE)
              }

              if (syncBtn != null) {
                syncBtn!!.setEnabled(false)
              }
            }

          }
        })

  }

  /**
   * The progress state is set right away, before connectivity is known. The connectivity check
   * runs on the background scheduler, and its result is handled on the main thread.
   */
  private fun sync() {
    this.isSyncing = true
    if (this.syncProgressBar != null) {
      this.syncProgressBar!!.setVisibility(View.VISIBLE)
    }

    if (this.progressText != null) {
      this.progressText!!.setVisibility(View.GONE)
    }

    NetworkUtils.networkObserver
        .subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { isConnected -> if (isConnected)
          syncImmediately()
        else
          connectThenSync() }
  }

  private fun connectThenSync() {
    if (this.internetManager != null) {
      // Starts the connection attempt that onStop later stops.
      this.internetManager!!.start("TYPE_ANY")
    }

    if (internetManager != null) {
      // The earlier wait is dropped first, so only one pending connectivity subscription exists at
      // a time.
      this.connectSubscription?.unsubscribe()
      // take(1) lets the first connectivity emission trigger exactly one upload, and then the
      // subscription completes.
      this.connectSubscription = this.internetManager!!.observeInternetConnectivity()
          .take(1)
          .subscribe { this.syncImmediately() }
    }

  }

  private fun syncImmediately() {
    val context = this.getContext().getApplicationContext()
    AppLogUploadManager.getSharedInstance(context)
        .sendItems(object : AppLogUploadManager.AppLogUploadResultListener {
          public override fun onLogUploadComplete(success: Boolean, itemCount: Int) {
            // The callback can arrive after the fragment is detached. In that case getContext
            // returns null and the toast is skipped, but resetView still runs.
            val fragmentContext = this@PendingFeedbackFragment.getContext()
            if (fragmentContext != null) {
              Toast.makeText(fragmentContext, String.format("Completed uploading %s logs with result %s", itemCount, success), Toast.LENGTH_SHORT)
                  .show()
            }
            // Reloading here refreshes the list and clears isSyncing, which allows another sync.
            resetView()
          }
        })
  }

  /**
   * Keeps its own list of logs and redraws all rows whenever resetItems replaces that list.
   */
  class PendingAppLogsAdapter(val context: Context) : RecyclerView.Adapter<PendingAppLogsVH>() {
    val inflater: LayoutInflater
    /**
     * The pattern gives the abbreviated month name, day, year and 12-hour time with an AM/PM
     * marker. Month names follow the device's default locale.
     */
    val dateFormatter = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault())
    val appLogItems: ArrayList<AppLog>

    init {
      this.inflater = LayoutInflater.from(this.context)
      this.appLogItems = ArrayList<AppLog>()
    }

    public override fun onBindViewHolder(holder: PendingAppLogsVH, position: Int) {
      val appLogItem = this.appLogItems.get(position)
      holder.titleView.setText(appLogItem.getTitle())
      holder.dateView.setText(this.dateFormatter.format(appLogItem.getTime()))
    }

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendingAppLogsVH {
      val pendingAppLogsView = this.inflater.inflate(R.layout.pending_app_logs_view, parent, false)
      return PendingAppLogsVH(pendingAppLogsView)
    }

    public override fun getItemCount(): Int {
      return this.appLogItems.size
    }

    fun resetItems(appLogItems: List<AppLog>) {
      // Clearing and then adding copies the caller's items into this list, so later changes to the
      // caller's list do not affect the rows until the next reset.
      this.appLogItems.clear()
      this.appLogItems.addAll(appLogItems)
      this.notifyDataSetChanged()
    }
  }

  /**
   * Looks up the title and date views once per row view, so binding only sets their text.
   */
  class PendingAppLogsVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView
    val dateView: TextView

    init {
      this.titleView = itemView.findViewById(R.id.app_log_title) as TextView
      this.dateView = itemView.findViewById(R.id.app_log_date) as TextView
    }
  }
}
