/*
 * Declares a blocking Retrofit form POST to /api/register carrying a hub id and a user id.
 */
package com.ralrotor.app.rest;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RegisterInterface {

    @FormUrlEncoded
    @POST("/api/register")
    Response registerUser(@Field("hub_id") Long hubId, @Field("user_id") String userId);
}
