/*
 * Holds an auth token that Gson reads from the capitalised AuthToken key, alongside plain key
 * names for email, password and auth_token.
 */
package com.ralrotor.app.rest;

import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class LoginRestInfo {

  public static String EMAIL = "email";
  public static String PASSWORD = "password";
  public static String AUTH_TOKEN = "auth_token";

  @SerializedName("AuthToken")
  public String authToken;

  public LoginRestInfo(@NonNull String authToken) {

    this.authToken = authToken;
  }
}
