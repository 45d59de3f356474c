/*
 * Mutable Retrofit endpoint; both its URL and its name return endPointUrl, which starts as null.
 */
package com.ralrotor.app.rest

import retrofit.Endpoint

class RestEndpoint : Endpoint {
  var endPointUrl: String? = null

  override fun getUrl(): String? {
    return endPointUrl
  }

  override fun getName(): String? {
    return endPointUrl
  }
}
