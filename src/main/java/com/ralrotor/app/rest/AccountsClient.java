package com.ralrotor.app.rest;

import android.content.Context;

import com.ralrotor.app.PreferencesManager;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;

import rx.Observable;

/**
 * Client of the accounts API, whose endpoint is the AccountsAPI entry of the URL list. Calls for
 * the account's hubs carry the stored auth token as a bearer token.
 */
public class AccountsClient extends RetrofitClient {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private final AccountsInterface accountsInterface;

    public AccountsClient(Context context) {
        super(context, RestAdapter.LogLevel.HEADERS_AND_ARGS);
        accountsInterface = getRestAdapter().create(AccountsInterface.class);
    }

    /**
     * A password needs at least 6 characters.
     */
    public static boolean validatePassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Sets the account's password, authorised by the token from the reset link.
     */
    public Observable<Response> createPassword(String authToken, String password) {
        Map<String, String> body = new HashMap<>();
        body.put(LoginRestInfo.AUTH_TOKEN, authToken);
        body.put(LoginRestInfo.PASSWORD, password);
        return invokeHttpRequestWithResponse(loaded -> accountsInterface.createPassword(body));
    }

    public Observable<HubRsmBundle> getHubs() {
        return invokeHttpRequestWithResponse(loaded -> accountsInterface.getHubs(getAuthorization()));
    }

    /**
     * Emits the registration as the server stored it, with its id and times.
     */
    public Observable<HubRsmRestInfo> registerHub(HubRsmRestInfo hubRsmRestInfo) {
        return invokeHttpRequestWithResponse(loaded ->
                accountsInterface.registerHub(getAuthorization(), hubRsmRestInfo.getHashMap()));
    }

    private String getAuthorization() {
        return "Bearer " + PreferencesManager.getInstance(getContext()).getAuthToken();
    }

    @NotNull
    @Override
    public String getUrl(@NotNull UrlListInfo urlListInfo) {
        return urlListInfo.getAccountsApiUrl();
    }

    private interface AccountsInterface {
        @FormUrlEncoded
        @POST("/api/password")
        Observable<Response> createPassword(@FieldMap Map<String, String> body);

        @GET("/api/hubs")
        Observable<HubRsmBundle> getHubs(@Header("Authorization") String authorization);

        @FormUrlEncoded
        @POST("/api/hubs")
        Observable<HubRsmRestInfo> registerHub(@Header("Authorization") String authorization,
                                               @FieldMap Map<String, String> body);
    }
}
