/*
 * Opens the models.db database bundled with the app, through SQLiteAssetHelper, which copies it
 * from the app's assets when it is first opened.
 */
package com.ralrotor.app.db;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import timber.log.Timber;

public class AutoModelsAssetDatabase extends SQLiteAssetHelper {
    public static final String DATABASE_NAME = "models.db";
    public static final int DATABASE_VERSION = 1;

    public AutoModelsAssetDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * getReadableDatabase opens the database now, so any copy happens here instead of at the first
     * query.
     */
    public void initDb(){
        getReadableDatabase();
        Timber.d("(DB) database ready");
    }
}
