/*
 * Queues log uploads in a database table and sends them in batches. addItem stores a title,
 * description and comma-joined file paths. sendItems takes one snapshot of the stored logs and
 * uploads each through AppLogUploader, deleting each log that succeeds. It notifies the listener
 * once every attempt has reported back. isUploading allows one batch at a time, and the two
 * counters are shared by all upload callbacks in that batch.
 */
package com.ralrotor.app.log

import android.content.Context
import com.ralrotor.app.db.AppLog
import com.ralrotor.app.db.AppLogDao
import com.ralrotor.app.db.DatabaseManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import timber.log.Timber

class AppLogUploadManager(val context: Context) {

  companion object {

    private var instance: AppLogUploadManager? = null

    /**
     * The single instance is created lazily and keeps the context from its first caller.
     */
    fun getSharedInstance(context: Context): AppLogUploadManager {
      if (instance == null) {
        instance = AppLogUploadManager(context)
      }
      return instance!!
    }
  }

  interface AppLogUploadResultListener {
    fun onLogUploadComplete(success: Boolean, count: Int)
  }

  private val appLogDao = DatabaseManager.getAppLogDao(context)
  private val numItemsAttempted = AtomicInteger(0)
  private val numItemsSuccess = AtomicInteger(0)
  private var isUploading = AtomicBoolean(false)

  fun addItem(title: String, description: String, files: List<File>) {
    appLogDao.insertAppLog(title, description, getStringFromFileList(files)).subscribe()
  }

  private fun getStringFromFileList(files: List<File>): String {
    val sb = StringBuilder()
    // Each path is followed by a comma, giving for example "/a,/b," with a trailing comma.
    files.forEach { sb.append(it.absolutePath + ",") }
    return sb.toString()
  }

  internal fun getFileListFromString(fileListString: String): List<File> {
    // The trailing comma leaves an empty last piece; the exists check keeps only paths present on
    // disk at read time.
    val fileStringNames = fileListString.split(",")
    return fileStringNames.map { File(it) }.filter { it.exists() }
  }

  fun getItems(): Observable<List<AppLog>> {
    return appLogDao.allAppLogs
  }

  fun sendItems(appLogUploadResultListener: AppLogUploadResultListener?) {
    // A call made while a batch is running does nothing, and its listener is never called.
    if (isUploading.compareAndSet(false, true)) {
      numItemsAttempted.set(0)
      numItemsSuccess.set(0)
      var totalToUpload = 0
      getItems()
          .take(1)
          .observeOn(AndroidSchedulers.mainThread())
          .flatMap {
            //set up the total to upload
            totalToUpload = it.size
            // An empty table reports success with a count of 0 here, and Observable.from then
            // emits nothing.
            if (it.isEmpty()) {
              isUploading.set(false)
              appLogUploadResultListener?.onLogUploadComplete(true, 0)
            }
            Observable.from(it)
          }
          .subscribe({
            AppLogUploader.uploadLogs(context, it.title, it.description, getFileListFromString(it.fileName),
                object: AppLogUploader.LogSentListener {
                  override fun onLogUploaded(success: Boolean) {
                    if (success) {
                      // Only successful logs are removed, so failed ones stay for the next
                      // sendItems.
                      appLogDao.removeItem(it.id)
                      numItemsSuccess.incrementAndGet()
                    }
                    // With 3 logs where 2 succeed, the third callback completes the batch and the
                    // listener gets (false, 2).
                    if (numItemsAttempted.incrementAndGet() == totalToUpload) {
                      isUploading.set(false)
                      Timber.d("Completed uploading %s files", numItemsSuccess.get())
                      appLogUploadResultListener?.onLogUploadComplete(numItemsSuccess.get() == numItemsAttempted.get(),
                          numItemsSuccess.get())
                    }
                  }
                })
          }, {
            Timber.w("Failed to upload app logs")
            // Clearing the flag on error lets a later call start a new batch, and the listener
            // gets the success count so far.
            isUploading.set(false)
            appLogUploadResultListener?.onLogUploadComplete(false, numItemsSuccess.get())
          })
    }
  }
}
