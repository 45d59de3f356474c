/*
 * Converts Stream table rows into Stream objects and builds ContentValues for that table. MAPPER
 * reads all seven columns, including id, into a new Stream. contentValues() starts a builder whose
 * chained setters fill one map, which StreamDao.addStream uses to insert a row.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Dao Mapper for table {@link com.ralrotor.app.db.Stream}.
 */
public final class StreamMapper {

  /**
   * Maps a Cursor to an Object of type {@link com.ralrotor.app.db.Stream}
   */
  public static final Func1<Cursor, com.ralrotor.app.db.Stream> MAPPER = new Func1<Cursor, com.ralrotor.app.db.Stream>() {
    // Unlike StreamDao.streamNumbersMapper, this mapper also needs the id column, so a SELECT
    // without it makes getColumnIndexOrThrow throw before any field is set.
    @Override
    public com.ralrotor.app.db.Stream call(Cursor cursor) {
      int column_code = cursor.getColumnIndexOrThrow(Stream.COLUMN_CODE);
      int column_month = cursor.getColumnIndexOrThrow(Stream.COLUMN_MONTH);
      int column_year = cursor.getColumnIndexOrThrow(Stream.COLUMN_YEAR);
      int column_id = cursor.getColumnIndexOrThrow(Stream.COLUMN_ID);
      int column_time = cursor.getColumnIndexOrThrow(Stream.COLUMN_TIME);
      int column_day = cursor.getColumnIndexOrThrow(Stream.COLUMN_DAY);
      int column_hubBleUuid = cursor.getColumnIndexOrThrow(Stream.COLUMN_HUB_BLE_UUID);

      com.ralrotor.app.db.Stream value = new com.ralrotor.app.db.Stream();

      // code, month, year and day are read with getInt, and id and time with getLong. time holds
      // the milliseconds that addStream passes to setTimeInMillis, and such values do not fit in
      // an int.
      if (column_code >= 0) {
        value.code = cursor.getInt(column_code);
      }

      if (column_month >= 0) {
        value.month = cursor.getInt(column_month);
      }

      if (column_year >= 0) {
        value.year = cursor.getInt(column_year);
      }

      if (column_id >= 0) {
        value.id = cursor.getLong(column_id);
      }

      if (column_time >= 0) {
        value.time = cursor.getLong(column_time);
      }

      if (column_day >= 0) {
        value.day = cursor.getInt(column_day);
      }

      // hubBleUuid can be NULL for rows kept from the first schema version, because onUpgrade adds
      // that column without a value.
      if (column_hubBleUuid >= 0) {
        value.hubBleUuid = cursor.getString(column_hubBleUuid);
      }

      return value;
    }
  };

  /**
   * Builder for {@link android.content.ContentValues} to insert data into table
   */
  public static class ContentValuesBuilder {

    private ContentValues contentValues;

    private ContentValuesBuilder() {
      contentValues = new ContentValues();
    }

    /**
     * Returns the builder's own map rather than a copy.
     */
    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder code(int code) {
      contentValues.put("code", code);
      return this;
    }

    public ContentValuesBuilder codeAsNull() {
      contentValues.putNull("code");
      return this;
    }

    /**
     * month is stored as given; addStream passes Calendar.MONTH plus 1, so January arrives here as
     * 1.
     */
    public ContentValuesBuilder month(int month) {
      contentValues.put("month", month);
      return this;
    }

    public ContentValuesBuilder monthAsNull() {
      contentValues.putNull("month");
      return this;
    }

    public ContentValuesBuilder year(int year) {
      contentValues.put("year", year);
      return this;
    }

    public ContentValuesBuilder yearAsNull() {
      contentValues.putNull("year");
      return this;
    }

    /**
     * addStream never calls id, leaving the autoincrement column to assign it.
     */
    public ContentValuesBuilder id(long id) {
      contentValues.put("id", id);
      return this;
    }

    public ContentValuesBuilder idAsNull() {
      contentValues.putNull("id");
      return this;
    }

    public ContentValuesBuilder time(long time) {
      contentValues.put("time", time);
      return this;
    }

    public ContentValuesBuilder timeAsNull() {
      contentValues.putNull("time");
      return this;
    }

    public ContentValuesBuilder day(int day) {
      contentValues.put("day", day);
      return this;
    }

    public ContentValuesBuilder dayAsNull() {
      contentValues.putNull("day");
      return this;
    }

    public ContentValuesBuilder hubBleUuid(String hubBleUuid) {
      contentValues.put("hubBleUuid", hubBleUuid);
      return this;
    }

    public ContentValuesBuilder hubBleUuidAsNull() {
      contentValues.putNull("hubBleUuid");
      return this;
    }

  }

  private StreamMapper() {
  }

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }
}
