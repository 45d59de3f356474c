package com.ralrotor.firemarshal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stores and returns a unique id for this installation of the app.
 * The id is a random UUID, generated on first use and kept in shared preferences.
 */
public class InstallationIdentifier {

    private static final String SHARED_PREFS_NAME = "installation_id";
    private static final String PREF_UUID = "uuid";

    private static SharedPreferences sharedPreferences;

    @SuppressLint("CommitPrefEdits")
    public static String getUuid(@NonNull final Context context) {
        // The preferences handle is cached after the first call. A new UUID is written only when
        // the stored id is missing or empty, so an existing id is kept.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

            if (TextUtils.isEmpty(sharedPreferences.getString(PREF_UUID, ""))) {
                // commit() writes synchronously, so the id is already persisted before it is
                // returned.
                sharedPreferences.edit().putString(PREF_UUID, UUID.randomUUID().toString()).commit();
            }
        }
        return sharedPreferences.getString(PREF_UUID, "");
    }

}
