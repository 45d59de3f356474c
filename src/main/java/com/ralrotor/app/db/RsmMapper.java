/*
 * Turns rsm rows into Rsm objects and builds ContentValues for that table. MAPPER looks up the
 * four columns by the names declared on Rsm. It then reads offset, model_id and height as long and
 * angle as double into a new Rsm. contentValues() starts a builder whose chained setters fill one
 * map, which build() returns.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Dao Mapper for table {@link com.ralrotor.app.db.Rsm}.
 */
public final class RsmMapper {

  /**
   * Maps a Cursor to an Object of type {@link com.ralrotor.app.db.Rsm}
   */
  public static final Func1<Cursor, com.ralrotor.app.db.Rsm> MAPPER = new Func1<Cursor, com.ralrotor.app.db.Rsm>() {
    // Reads the cursor's current row without moving it. A SELECT lacking any of the four columns
    // makes getColumnIndexOrThrow throw before an Rsm is created.
    @Override
    public com.ralrotor.app.db.Rsm call(Cursor cursor) {
      int column_offset = cursor.getColumnIndexOrThrow(Rsm.COLUMN_OFFSET);
      int column_angle = cursor.getColumnIndexOrThrow(Rsm.COLUMN_ANGLE);
      int column_model_id = cursor.getColumnIndexOrThrow(Rsm.COLUMN_MODEL_ID);
      int column_height = cursor.getColumnIndexOrThrow(Rsm.COLUMN_HEIGHT);

      com.ralrotor.app.db.Rsm value = new com.ralrotor.app.db.Rsm();

      if (column_offset >= 0) {
        value.offset = cursor.getLong(column_offset);
      }

      // angle is the only floating-point column, so it is read with getDouble; reading it with
      // getLong would drop the fractional part.
      if (column_angle >= 0) {
        value.angle = cursor.getDouble(column_angle);
      }

      if (column_model_id >= 0) {
        value.model_id = cursor.getLong(column_model_id);
      }

      if (column_height >= 0) {
        value.height = cursor.getLong(column_height);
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
     * Hands back the builder's own map, not a copy, so later setter calls still change it.
     */
    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder offset(long offset) {
      contentValues.put("offset", offset);
      return this;
    }

    public ContentValuesBuilder offsetAsNull() {
      contentValues.putNull("offset");
      return this;
    }

    public ContentValuesBuilder angle(double angle) {
      contentValues.put("angle", angle);
      return this;
    }

    public ContentValuesBuilder angleAsNull() {
      contentValues.putNull("angle");
      return this;
    }

    public ContentValuesBuilder model_id(long model_id) {
      contentValues.put("model_id", model_id);
      return this;
    }

    public ContentValuesBuilder model_idAsNull() {
      contentValues.putNull("model_id");
      return this;
    }

    public ContentValuesBuilder height(long height) {
      contentValues.put("height", height);
      return this;
    }

    public ContentValuesBuilder heightAsNull() {
      contentValues.putNull("height");
      return this;
    }

  }

  private RsmMapper() {
  }

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }
}
