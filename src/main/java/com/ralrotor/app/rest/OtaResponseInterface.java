/*
 * Declares Retrofit GETs on /builds that deliver an OtaResponse asynchronously through the
 * Callback, either unfiltered or filtered by branch and three boolean flags.
 */
package com.ralrotor.app.rest;

import com.ralrotor.app.ota.OtaResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface OtaResponseInterface {
    @GET("/builds")
    void getOtaResponse(Callback<OtaResponse> cb);

    /**
     * The booleans are primitives and are always sent as true or false query values, so false is
     * sent rather than left off.
     */
    @GET("/builds")
    void getOtaResponse(@Query("branch") String branch,
                        @Query("unlivable") boolean unlivableIncluded,
                        @Query("unreleased") boolean unreleasedIncluded,
                        @Query("casey") boolean caseyVersionIncluded,
                        Callback<OtaResponse> cb);
}
