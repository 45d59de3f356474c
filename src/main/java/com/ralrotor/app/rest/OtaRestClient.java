/*
 * Fetches the over-the-air update description through a Retrofit interface whose base URL comes
 * from the OTA entry of a UrlListInfo. The interface is built once in the constructor from the
 * inherited adapter, with headers and arguments logged.
 */
package com.ralrotor.app.rest;

import android.content.Context;

import com.ralrotor.app.ota.OtaResponse;

import org.jetbrains.annotations.NotNull;

import retrofit.Callback;
import retrofit.RestAdapter;

public class OtaRestClient extends RetrofitClient {

    private OtaResponseInterface otaResponseInterface;

    public OtaRestClient(Context context) {
        super(context, RestAdapter.LogLevel.HEADERS_AND_ARGS);
        otaResponseInterface = getRestAdapter().create(OtaResponseInterface.class);
    }

    public void getOtaResponse(String branch,
            boolean unlivableIncluded,
            boolean unreleasedIncluded,
            boolean caseyVersionIncluded,
            Callback<OtaResponse> callback) {

        // The request is sent only from the callback handed to the inherited invokeHttpRequest, so
        // that method decides when it runs. The callback's argument is ignored.
        invokeHttpRequest((loaded) -> otaResponseInterface
                .getOtaResponse(branch,
                        unlivableIncluded,
                        unreleasedIncluded,
                        caseyVersionIncluded,
                        callback));
    }

    @NotNull
    @Override
    public String getUrl(@NotNull UrlListInfo urlProvider) {
        return urlProvider.getOtaUrl();
    }
}
