/*
 * Creates the guest table and offers reactive read and insert operations on it, built on the
 * sqlbrite Dao helpers, with GuestMapper converting rows and values.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;

import timber.log.Timber;

public class GuestDao extends Dao{

  /**
   * Prefix for every log line written by this class.
   */
  String tag = "(DB) ";

  @Override
  public void createTable(SQLiteDatabase db) {
    // id is assigned by SQLite through AUTOINCREMENT; hub and user are NOT NULL, so an insert with
    // a NULL user violates the constraint.
    CREATE_TABLE(Guest.TABLE_NAME,
            Guest.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
            Guest.COLUMN_HUB + " INTEGER NOT NULL",
            Guest.COLUMN_USER + " TEXT NOT NULL")

            .execute(db);
    Timber.d(tag + "createTable - created table: " + Guest.TABLE_NAME);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Only logs the versions; the existing table and its rows stay as they are.
    Timber.d(tag + "onUpgrade - old version: " + oldVersion + " new version: " + newVersion);
  }


  public Observable<List<Guest>> getAllGuests() {

    // execute Query
    return query(SELECT(Guest.COLUMN_ID, Guest.COLUMN_HUB, Guest.COLUMN_USER)
            .FROM(Guest.TABLE_NAME))
            .run()
            .mapToList(GuestMapper.MAPPER);
  }

  /**
   * No id is supplied, so SQLite assigns one; since id is the only unique key, CONFLICT_REPLACE
   * finds nothing to replace here, and adding the same hub and user twice stores two rows.
   */
  public Observable<Long> addGuest(long hub, String user) {
    // create content value
    ContentValues values = GuestMapper.contentValues()
            .hub(hub)
            .user(user)
            .build();

    Timber.d(tag + "inserting row with key " + hub + " " + user);
    // execute the entity insertion
    return insert(Guest.TABLE_NAME, values, SQLiteDatabase.CONFLICT_REPLACE);
  }



}
