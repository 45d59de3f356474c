/*
 * Supplies the URL list by checking, in order, memory, then preferences, then a signed download,
 * then an empty default. A download fetches a signature and a JSON file together and requires both
 * to return a 2xx status. It checks the JSON bytes against the signature with a public key read
 * from the app's assets. Only a list that passes is parsed, kept in memory and persisted. One
 * instance is shared through getSharedInstance, and updateUrlList can override both cache tiers.
 */
package com.ralrotor.app.rest

import android.content.Context

import com.google.gson.GsonBuilder
import com.ralrotor.app.PreferencesManager
import com.ralrotor.app.R
import com.ralrotor.firemarshal.rx.Schedulers

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.InputStreamReader

import org.libsodium.jni.keys.VerifyKey

import retrofit.client.Response

import timber.log.Timber

/**
 * load the terms and conditions url and privacy policy url
 */
class UrlLoader private constructor(private val context: Context) {

  /**
   * In-memory tier; it is filled from preferences, from a verified download or by updateUrlList,
   * but never from the default list.
   */
  private var urlListInfo: UrlListInfo? = null
  private val preferenceManager : PreferencesManager = PreferencesManager.getInstance(context)
  private val urlLoaderClient = UrlLoaderClient()
  private val cachedContext : Context = context

  fun getContext(): Context = context

  companion object {
    /**
     * getPublicKey fills %s with the environment name, so "prod" gives
     * keys/urlstore/prod/public.key.
     */
    val PUBLIC_KEY_PATH = "keys/urlstore/%s/public.key"
    val TERMS_PATH = "/legal/terms-of-use"
    val PRIVACY_PATH = "/legal/privacy"
    val GSON = GsonBuilder().create()

    private var instance: UrlLoader? = null

    /**
     * The instance is created lazily, and only the first call's context is kept; contexts passed
     * later are ignored.
     */
    fun getSharedInstance(context: Context) : UrlLoader {
      if (instance == null) {
        instance = UrlLoader(context)
      }
      return instance ?: throw NullPointerException()
    }
  }

  fun getUrls(): rx.Observable<UrlListInfo> {
    if (urlListInfo != null) {
      Timber.d("App has in memory list of urls %s", urlListInfo)
      return rx.Observable.just(urlListInfo)
    } else {
      val cachedUrls = preferenceManager.cachedUrls
      if (cachedUrls != null) {
        urlListInfo = cachedUrls
        Timber.d("App has stored cache of url list %s", urlListInfo)
        return rx.Observable.just(urlListInfo)
      }
      // If the download errors, for example on a network failure, the default list is emitted
      // instead and nothing is cached, so the next call tries the server again.
      return syncUrls()
          .onErrorResumeNext(rx.functions.Func1 { t ->
            val urlList = getDefaultUrls()
            Timber.w("Failed to retrieve urls. Returning default urls: %s", urlList)
            rx.Observable.just(urlList)
          })
    }
  }

  /**
   * Read from string resources, not from the loaded URL list.
   */
  fun getTermsUrl(): rx.Observable<String> {
    return rx.Observable.just(cachedContext.getString(R.string.url_terms))
  }

  fun getPrivacyUrl(): rx.Observable<String> {
    return rx.Observable.just(cachedContext.getString(R.string.url_privacy))
  }

  fun syncUrls(): rx.Observable<UrlListInfo> {
    Timber.d("Syncing urls from server")

    // zip waits for both responses and pairs them, and an error from either one makes the whole
    // Observable fail.
    return rx.Observable.zip(urlLoaderClient.signatureFile,
        urlLoaderClient.urlList,
        rx.functions.Func2 { sigResponse, jsonResponse ->
          var urlList : UrlListInfo = getDefaultUrls()
          if (isValidResponse(sigResponse)) {
            if (isValidResponse(jsonResponse)) {
              val publicKey = getPublicKey(context)
              val verifyKey = VerifyKey(publicKey)
              val jsonBytes = convertInputStreamToBytes(jsonResponse.body.`in`())
              val sigBytes = convertInputStreamToBytes(sigResponse.body.`in`())
              // The list is parsed and saved only when verify returns true for the JSON bytes
              // against the signature bytes.
              if (verifyKey.verify(jsonBytes, sigBytes)) {
                Timber.d("Url successfully validated")
                urlList = parseAndSaveUrlList(jsonResponse.body.`in`())
              } else {
                Timber.w("Url failed to validate")
              }
            } else {
              Timber.w("Failed to request signature and/or json file")
            }
          } else {
            Timber.w("Failed to request signature and/or json file")
          }

          Timber.d("Url list: %s", urlList)
          urlList
        }).subscribeOn(Schedulers.background)
  }

  /**
   * Reads the whole key asset into memory; the environment is fixed, so only the prod key is ever
   * used.
   */
  private fun getPublicKey(context: Context): ByteArray {
    val env = "prod"
    var result :ByteArray = ByteArray(0)
    val keyPath = String.format(PUBLIC_KEY_PATH, env)
    context.assets.open(keyPath).use { input ->
      ByteArrayOutputStream().use { buffer ->
        input.copyTo(buffer)
        result = buffer.toByteArray()
      }
    }
    return result
  }

  private fun getDefaultUrls(): UrlListInfo {
    return UrlListInfo()
  }

  /**
   * use closes the input stream, so the caller can't read it again afterwards.
   */
  private fun convertInputStreamToBytes(inputStream: InputStream): ByteArray {
    var result : ByteArray = ByteArray(0)
    inputStream.use { input ->
      ByteArrayOutputStream().use { bos ->
        input.copyTo(bos)
        result = bos.toByteArray()
      }
    }
    return result
  }

  private fun parseUrlRestInfo(inputStream: InputStream) : UrlListInfo {
    val reader = InputStreamReader(inputStream, "UTF-8")
    return GSON.fromJson(reader, UrlListInfo::class.java)
  }

  /**
   * Only 2xx counts as valid, for example 204 passes while 304 fails.
   */
  private fun isValidResponse(response: Response) : Boolean {
    return (response.status >= 200 && response.status < 300)
  }

  /**
   * Sets the in-memory tier before persisting, so getUrls returns this list even before
   * preferences are read.
   */
  private fun parseAndSaveUrlList(inputStream: InputStream): UrlListInfo {
    val urlRestInfo = parseUrlRestInfo(inputStream)
    urlListInfo = urlRestInfo
    inputStream.close()
    preferenceManager.cachedUrls = urlListInfo
    return urlRestInfo
  }

  /**
   * Replaces both tiers with a caller-supplied list, without any signature check.
   */
  fun updateUrlList(urlListInfo: UrlListInfo) {
    preferenceManager.cachedUrls = urlListInfo
    this.urlListInfo = urlListInfo
  }

}
