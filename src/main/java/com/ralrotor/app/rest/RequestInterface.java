/*
 * Declares a blocking Retrofit form POST to /api/request; the argument called name is sent as
 * field user_id.
 */
package com.ralrotor.app.rest;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RequestInterface {

    @FormUrlEncoded
    @POST("/api/request")
    Response joinRequest(@Field("hub_id") Long hubId, @Field("user_id") String name);
}
