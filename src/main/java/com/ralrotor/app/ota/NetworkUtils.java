package com.ralrotor.app.ota;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.Observable;

import timber.log.Timber;

/**
 * Network checks. Connectivity is a real request, since a hub Wi-Fi counts as connected without
 * reaching the internet; subscribe off the main thread.
 */
public class NetworkUtils {

    /** The system property ralrotor.connectivitycheck points the check at another server. */
    private static final String CHECK_URL =
            System.getProperty("ralrotor.connectivitycheck", "http://clients3.google.com/generate_204");
    private static final int TIMEOUT_MS = 3000;

    /**
     * Each subscription asks the check URL once and emits true only for an empty 204 answer.
     */
    public static Observable<Boolean> networkObserver = Observable.fromCallable(() -> {
        boolean connected;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) new URL(CHECK_URL).openConnection();
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(TIMEOUT_MS);
            urlc.setReadTimeout(TIMEOUT_MS);
            connected = urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0;
        } catch (IOException e) {
            Timber.d("No internet: %s", e.getMessage());
            connected = false;
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return connected;
    });

    private NetworkUtils() {
    }

    /**
     * "TYPE_" and the active network's type name, e.g. "TYPE_WIFI" or "TYPE_MOBILE";
     * "TYPE_NONE" with no active network.
     */
    public static String getCurrentNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "TYPE_NONE" : "TYPE_" + info.getTypeName();
    }
}
