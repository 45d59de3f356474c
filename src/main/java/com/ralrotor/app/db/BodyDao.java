/*
 * Registers the body table with the sqlbrite Dao framework without creating or altering it. Both
 * hooks only write a log line, since the table is expected to exist already.
 */
package com.ralrotor.app.db;

import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import timber.log.Timber;

public class BodyDao extends Dao {
    String tag = "(DB) ";

    @Override
    public void createTable(SQLiteDatabase sqLiteDatabase) {
        Timber.d(tag + "createTable - table body should already exist");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        Timber.d(tag + "onUpgrade - table body old version: " + oldVersion + " new version: " + newVersion);
    }
}
