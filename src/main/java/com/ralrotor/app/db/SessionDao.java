/*
 * Creates and queries SessionTable through the sqlbrite Dao base, with every read, delete and
 * insert keyed by the hub string and results delivered as Observables.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;

import timber.log.Timber;

public class SessionDao extends Dao {
  String tag = "(DB) ";

  @Override public void createTable(SQLiteDatabase database) {
    // id is autoincrement and the other three columns are NOT NULL, so an insert from addSession
    // with a null hub fails.
    CREATE_TABLE(Session.TABLE_NAME, "id INTEGER PRIMARY KEY AUTOINCREMENT", "hub TEXT NOT NULL",
        "start INTEGER NOT NULL",
        "end INTEGER NOT NULL").execute(database);
    Timber.d(tag + "createTable - created table: " + Session.TABLE_NAME);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Timber.d(tag + "onUpgrade - old version: " + oldVersion + " new version: " + newVersion);
  }

  /**
   * Binds hubUuid as a ? argument rather than concatenating it, and maps each matching row with
   * SessionMapper; no ORDER BY is given, so row order is not defined.
   */
  public Observable<List<Session>> getSessionsForHub(String hubUuid) {
    return query(SELECT(Session.COLUMN_ID, Session.COLUMN_HUB, Session.COLUMN_START,
        Session.COLUMN_END).FROM(Session.TABLE_NAME).WHERE(
        Session.COLUMN_HUB + " = ? ")).args(hubUuid).run().mapToList(SessionMapper.MAPPER);
  }

  public Observable<Integer> deleteSessionsForHub(String hubUuid) {
    return delete(Session.TABLE_NAME, Session.COLUMN_HUB + " = ? ", hubUuid);
  }

  /**
   * No id is supplied, so the table assigns a new one, and CONFLICT_REPLACE has no primary key
   * value to collide with.
   */
  public Observable<Long> addSession(String hubUuid, long start, long end) {
    ContentValues contentValues =
        SessionMapper.contentValues().hub(hubUuid).start(start).end(end).build();
    return insert(Session.TABLE_NAME, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
