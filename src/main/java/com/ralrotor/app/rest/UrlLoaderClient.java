/*
 * Fetches the URL list and its signature file as raw responses from a fixed store. The endpoint
 * comes from the ralrotor.urlstore system property when set, else a built-in address.
 */
package com.ralrotor.app.rest;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;

import rx.Observable;

public class UrlLoaderClient {
    private UrlLoaderInterface urlLoaderInterface;
    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    private static final String BASE_URL = System.getProperty("ralrotor.urlstore", "https://urlstore.prod.service.example");

    public UrlLoaderClient() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(BASE_URL)
                .build();
        urlLoaderInterface = restAdapter.create(UrlLoaderInterface.class);
    }

    /**
     * Retrofit's Observable is cold: the GET is made only when it is subscribed to, and again on
     * each subscription.
     */
    public Observable<Response> getSignatureFile() {
        return urlLoaderInterface.getSignature();
    }

    public Observable<Response> getUrlList() {
        return urlLoaderInterface.getUrlList();
    }

    private interface UrlLoaderInterface {
        @GET("/release.sig")
        Observable<Response> getSignature();

        @GET("/release.json")
        Observable<Response> getUrlList();
    }

}
