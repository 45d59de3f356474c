/*
 * Registers the rsm table with the sqlbrite Dao base but only logs in both lifecycle hooks, so it
 * neither creates nor migrates the table.
 */
package com.ralrotor.app.db;

import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import timber.log.Timber;

public class RsmDao extends Dao {
  String tag = "(DB) ";

  @Override public void createTable(SQLiteDatabase database) {
    Timber.d(tag + "createTable - table rsm should already exist");
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Timber.d(tag + "onUpgrade - table rsm old version: " + oldVersion + " new version: " + newVersion);
  }

}
