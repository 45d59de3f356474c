/*
 * Turns Retrofit failures into RetrofitException values and maps them to user-facing strings. When
 * installed as the adapter's error handler, handleError gives network failures the reason
 * NO_INTERNET. HTTP failures get HTTP_ERROR, and their body is read as text and parsed by Gson
 * into a RetrofitErrorResponse. getErrorStringForThrowable later reads that reason and the parsed
 * code back out and picks a string resource, or returns null.
 */
package com.ralrotor.app.rest;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralrotor.app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

import timber.log.Timber;

public class RetrofitErrorHandler implements ErrorHandler {

    /**
     * Error codes that may arrive in the code field of an error body; getErrorStringForCode gives
     * each of these three a message.
     */
    public static final int ACCOUNT_EXISTS = 1001;
    public static final int OLD_TOKEN = 1003;

    public static final int AUTHENTICATION_ERROR = 3001;

    /**
     * Restricts reason arguments to NO_INTERNET or HTTP_ERROR at compile time through lint only;
     * at run time they are plain strings.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({NO_INTERNET, HTTP_ERROR})
    public @interface RetrofitConnectionExceptionReason {}

    public static final String NO_INTERNET = "noInternet";
    public static final String HTTP_ERROR = "httpError";

    @Override
    public Throwable handleError(RetrofitError error) {

        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            return new RetrofitException(NO_INTERNET);
        }

        if (error.getKind() == RetrofitError.Kind.HTTP) {
            return new RetrofitException(HTTP_ERROR, error.getResponse());
        }

        // Any other kind, such as a conversion or unexpected error, is passed on unchanged.
        return error;
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing RetrofitErrorHandler;
     * handleError supplies it implicitly.
     */
    public class RetrofitException extends Exception {
        private final RetrofitErrorResponse response;
        private final String connectionReason;

        public RetrofitException(@RetrofitConnectionExceptionReason String reason) {
            this(reason, null);
        }

        public RetrofitException(@RetrofitConnectionExceptionReason String reason, Response response) {
            connectionReason = reason;
            // With a null response, as the one-argument constructor passes, parseErrorResponse
            // fails on getBody, logs a warning and yields null, so getResponse returns null.
            this.response = parseErrorResponse(response);
        }

        public @NonNull String getExceptionReason() {
            return connectionReason;
        }

        public @Nullable RetrofitErrorResponse getResponse() {
            return response;
        }
    }

    /**
     * Gson fills the three fields by their names from a JSON body such as
     * {"code":1001,"error":"...","request":"..."}.
     */
    public static class RetrofitErrorResponse {
        private int code;
        private String error;
        private String request;

        public RetrofitErrorResponse(int code, String error, String request) {
            this.code = code;
            this.error = error;
            this.request = request;
        }

        public String getRequest() {
            return request;
        }

        public String getError() {
            return error;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return "RetrofitErrorResponse{" +
                    "code=" + code +
                    ", error='" + error + '\'' +
                    ", request='" + request + '\'' +
                    '}';
        }
    }

    /**
     * Returns null when the body cannot be read, is not valid JSON for this type, or the response
     * itself is null. Every exception is caught and logged, never thrown.
     */
    public static RetrofitErrorResponse parseErrorResponse(Response response) {
        Gson gson = new GsonBuilder().create();
        RetrofitErrorResponse errorResponse = null;

        try {
            String responseJson = parseResponse(response.getBody());
            Timber.d("response %s", responseJson);
            if (responseJson != null) {
                errorResponse = gson.fromJson(responseJson, RetrofitErrorResponse.class);
            }
        } catch (Exception e) {
            Timber.w(e, "Failed to parse error response %s. Returning null error response", response);
        }

        return errorResponse;
    }

    /**
     * Lines are joined with no separator, so a body of "{" and "\"code\":1" on two lines becomes
     * "{\"code\":1". On an IOException it returns null.
     */
    private static String parseResponse(TypedInput body) {
        String response = null;
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(body.in()));
            StringBuilder out = new StringBuilder();
            // Every line of the body is read.
            String newLine;
            while ((newLine = bufferedReader.readLine()) != null) {
                out.append(newLine);
            }
            response = out.toString();

        } catch (IOException e) {
            Timber.e(e, "Failed to parse retrofit response body");
        }

        return response;
    }

    /**
     * Any code other than the three constants gives null.
     */
    public static String getErrorStringForCode(Context context, int errorCode) {
        String errorString = null;

        switch(errorCode) {
            case ACCOUNT_EXISTS:
                errorString = context.getString(R.string.account_exists);
                break;
            case OLD_TOKEN:
                errorString = context.getString(R.string.token_exchange);
                break;
            case AUTHENTICATION_ERROR:
                errorString = context.getString(R.string.account_error_login);
                break;
        }
        return errorString;
    }

    /**
     * Example: an HTTP failure whose body has code 1001 gives the account_exists string. A network
     * failure gives no_internet. Any other throwable, a missing or unparsable body, or an unknown
     * code gives null.
     */
    public static @Nullable String getErrorStringForThrowable(Context context, Throwable throwable) {
        String message = null;

        if (throwable instanceof RetrofitException) {
            RetrofitException retrofitException = (RetrofitException) throwable;
            switch(retrofitException.getExceptionReason()) {
                case NO_INTERNET:
                    message = context.getString(R.string.no_internet);
                    break;
                case HTTP_ERROR:
                    RetrofitErrorResponse errorResponse = retrofitException.getResponse();
                    Timber.d("error response %s", errorResponse);
                    if (errorResponse != null) {
                        String errorString = getErrorStringForCode(context, errorResponse.getCode());
                        if (errorString != null) {
                            message = errorString;
                        }
                    }
            }
        }

        return message;
    }
}
