/*
 * Declares a blocking Retrofit form POST to /api/response carrying a hub id, a user id and the
 * boolean allow_access field.
 */
package com.ralrotor.app.rest;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ResponseInterface {
    @FormUrlEncoded
    @POST("/api/response")
    Response joinResponse(
            @Field("hub_id") Long hubId, 
            @Field("user_id") String userId, 
            @Field("allow_access") boolean allowAccess);
}
