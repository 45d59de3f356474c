/*
 * Declares the Retrofit request that posts client credentials, grant type, username and password
 * as form fields to /api/oauth2/access_token.
 */
package com.ralrotor.app.rest;

import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface LoginInterface {
    /**
     * Returning a raw Response makes the call synchronous: it blocks the calling thread and leaves
     * parsing the body to the caller.
     */
    @FormUrlEncoded
    @POST("/api/oauth2/access_token")
    Response getAccessToken(
            @Field("client_id") String clientId,
            @Field("client_secret") String clientSecret,
            @Field("grant_type") String grantType,
            @Field("username") String email,
            @Field("password") String password);
}
