/*
 * Base for REST clients whose server address comes from the URL list that UrlLoader loads. Each
 * request first resolves that list, lets the subclass pick a URL through getUrl, and writes it
 * into a shared RestEndpoint. The request then runs through restAdapter, which holds that
 * endpoint.
 */
package com.ralrotor.app.rest

import android.content.Context

import com.google.gson.GsonBuilder
import com.ralrotor.firemarshal.rx.Schedulers

import retrofit.RestAdapter
import retrofit.converter.GsonConverter

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1

import timber.log.Timber

/**
 * call the client that requires parameters after url is loaded
 */
abstract class RetrofitClient(val context: Context, var logLevel: RestAdapter.LogLevel) {

  /**
   * Shared by restAdapter, so a URL written here applies to requests made after the write.
   */
  private val restEndpoint = RestEndpoint()
  val gson = GsonBuilder().registerTypeAdapterFactory(ItemTypeAdapterFactory()).create()

  /**
   * Kotlin runs init blocks and property initializers in declaration order, so this runs before
   * restAdapter reads logLevel; placing it below restAdapter would let the constructor's level
   * through.
   */
  init {
    // The requested level is overridden; the adapter is always built without logging
    logLevel = RestAdapter.LogLevel.NONE
  }

  val restAdapter =  RestAdapter.Builder()
      .setLogLevel(logLevel)
      .setEndpoint(restEndpoint)
      .setConverter(GsonConverter(gson))
      .setErrorHandler(RetrofitErrorHandler())
      .build()

  /**
   * Sets the endpoint and then hands true to func, which must build the request Observable.
   * Nothing runs until the caller subscribes.
   */
  fun <T> invokeHttpRequestWithResponse(func: Func1<Boolean, rx.Observable<T>>)
    : Observable<T> {
    return UrlLoader.getSharedInstance(context)
        .getUrls()
        .subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .map(Func1<UrlListInfo, Boolean> { urlListInfo ->
          restEndpoint.endPointUrl = getUrl(urlListInfo)
          // The Boolean carries no data; it only signals that the endpoint is set.
          true
        }).flatMap(func)
  }

  /**
   * Subscribes immediately. A failure from loading the URLs or from action is only logged as a
   * warning and is not passed on.
   */
  fun invokeHttpRequest(action: Action1<Boolean>) {
    UrlLoader.getSharedInstance(context)
        .getUrls()
        .subscribeOn(Schedulers.background)
        .observeOn(AndroidSchedulers.mainThread())
        .map(Func1<UrlListInfo, Boolean> { urlListInfo ->
          restEndpoint.endPointUrl = getUrl(urlListInfo)
          true
        })
        .subscribe(action, Action1<Throwable> { t -> Timber.w("Failed to send action to server")})
  }

  /**
   * Subclasses choose which URL from the loaded list becomes the endpoint.
   */
  abstract fun getUrl(urlListInfo: UrlListInfo): String

}
