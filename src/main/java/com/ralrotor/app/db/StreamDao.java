/*
 * Creates, migrates and queries the Stream table. addStream takes a millisecond time, splits it
 * into year, month and day with one shared Calendar, and inserts the row. getLastTenStreams and
 * getLastStream read rows for one hub, newest time first, and turn each row into a VideoStreamInfo
 * through streamNumbersMapper.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.Calendar;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class StreamDao extends Dao {
  private static final String ALL = "*";
  private static final String QUERY_LIMIT = "10";
  private static final String tag = "(DB) ";
  /**
   * Created once with the default time zone, so the year, month and day stored by addStream are
   * local calendar fields, not UTC; every addStream call resets its time.
   */
  private static Calendar calendar = Calendar.getInstance();

  @Override public void createTable(SQLiteDatabase database) {
    // hubBleUuid is the only nullable column, matching the column that onUpgrade adds without a
    // value.
    CREATE_TABLE(Stream.TABLE_NAME, "id INTEGER PRIMARY KEY AUTOINCREMENT",
        "time INTEGER NOT NULL", "year INTEGER NOT NULL",
        "month INTEGER NOT NULL", "day INTEGER NOT NULL",
        "code INTEGER NOT NULL", "hubBleUuid TEXT").execute(database);
    Timber.d(tag + "createTable - created table: " + Stream.TABLE_NAME);
  }

  @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Timber.d(tag + "onUpgrade - old version: " + oldVersion + " new version: " + newVersion);

    // Only an old version equal to DatabaseManager.FIRST_VERSION triggers work. Rows kept from
    // that version get a NULL hubBleUuid, and since NULL = ? is never true in SQL, the two hub
    // queries below never return them.
    switch (oldVersion) {
      // version 1 had no hub column
      case DatabaseManager.FIRST_VERSION:
        ALTER_TABLE(Stream.TABLE_NAME).ADD_COLUMN("hubBleUuid TEXT").execute(db);
        break;
    }
  }
  /**
   * Reads every column except id, so the SELECT * queries below satisfy it. Any other query
   * feeding it must include all six named columns, or getColumnIndexOrThrow throws.
   */
  public static final Func1<Cursor, VideoStreamInfo> streamNumbersMapper =
          new Func1<Cursor, VideoStreamInfo>() {
            @Override public VideoStreamInfo call(Cursor cursor) {
              int column_time = cursor.getColumnIndexOrThrow(Stream.COLUMN_TIME);
              int column_year = cursor.getColumnIndexOrThrow(Stream.COLUMN_YEAR);
              int column_month = cursor.getColumnIndexOrThrow(Stream.COLUMN_MONTH);
              int column_day = cursor.getColumnIndexOrThrow(Stream.COLUMN_DAY);
              int column_code = cursor.getColumnIndexOrThrow(Stream.COLUMN_CODE);
              int column_hubUuid = cursor.getColumnIndexOrThrow(Stream.COLUMN_HUB_BLE_UUID);
              VideoStreamInfo videoStreamInfo = new VideoStreamInfo();

              if(column_time >= 0) {
                videoStreamInfo.setTime(cursor.getLong(column_time));
              }
              if(column_year >= 0) {
                videoStreamInfo.setYear(cursor.getInt(column_year));
              }
              if(column_month >= 0) {
                videoStreamInfo.setMonth(cursor.getInt(column_month));
              }
              if(column_day >= 0) {
                videoStreamInfo.setDay(cursor.getInt(column_day));
              }
              if(column_code >= 0) {
                videoStreamInfo.setCode(cursor.getInt(column_code));
              }
              if(column_hubUuid >= 0) {
                videoStreamInfo.setHubUuid(cursor.getString(column_hubUuid));
              }
              return videoStreamInfo;
            }
          };
  public Observable<List<VideoStreamInfo>> getLastTenStreams(String hubUuid) {
    return query(SELECT(ALL)
            .FROM(Stream.TABLE_NAME)
            .WHERE(Stream.COLUMN_HUB_BLE_UUID + " = ?")
            .ORDER_BY(Stream.COLUMN_TIME + " DESC")
            .LIMIT(QUERY_LIMIT))
            .args(hubUuid)
            .run().mapToList(streamNumbersMapper);
  }
  /**
   * With no matching row, emits a new empty VideoStreamInfo instead of null, so subscribers must
   * recognize that default object rather than check for null.
   */
  public Observable<VideoStreamInfo> getLastStream(String hubUuid) {
    return query(SELECT(ALL)
            .FROM(Stream.TABLE_NAME)
            .WHERE(Stream.COLUMN_HUB_BLE_UUID + " = ?")
            .ORDER_BY(Stream.COLUMN_TIME + " DESC")
            .LIMIT("1"))
            .args(hubUuid)
            .run().mapToOneOrDefault(streamNumbersMapper, new VideoStreamInfo());
  }
  public Observable<Long> addStream(long time, int code, String hubUuid) {
    // Worked example: with the default zone at UTC, time 0 gives YEAR 1970, MONTH 0, which is
    // stored as 1 after the +1, and DAY_OF_MONTH 1.
    calendar.setTimeInMillis(time);
    ContentValues contentValues = StreamMapper.contentValues()
        .time(time)
        .year(calendar.get(Calendar.YEAR))
        .month(1+calendar.get(Calendar.MONTH))
        .day(calendar.get(Calendar.DAY_OF_MONTH))
        .code(code)
        .hubBleUuid(hubUuid)
        .build();
    return insert(Stream.TABLE_NAME, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
  }
}
