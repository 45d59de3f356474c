/*
 * Converts SessionTable rows into Session objects and builds ContentValues for writing them.
 * MAPPER requires all four columns, id, hub, start and end, to be present in the cursor and copies
 * them onto a new Session. contentValues() starts a builder that collects column values in one
 * map.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Dao Mapper for table {@link com.ralrotor.app.db.Session}.
 */
public final class SessionMapper {

  /**
   * Maps a Cursor to an Object of type {@link com.ralrotor.app.db.Session}
   */
  public static final Func1<Cursor, com.ralrotor.app.db.Session> MAPPER = new Func1<Cursor, com.ralrotor.app.db.Session>() {
    // Any SELECT fed to this mapper must include id along with hub, start and end, because
    // getColumnIndexOrThrow throws for any missing name; SessionDao.getSessionsForHub selects
    // exactly these four.
    @Override
    public com.ralrotor.app.db.Session call(Cursor cursor) {
      int column_hub = cursor.getColumnIndexOrThrow(Session.COLUMN_HUB);
      int column_start = cursor.getColumnIndexOrThrow(Session.COLUMN_START);
      int column_end = cursor.getColumnIndexOrThrow(Session.COLUMN_END);
      int column_id = cursor.getColumnIndexOrThrow(Session.COLUMN_ID);

      com.ralrotor.app.db.Session value = new com.ralrotor.app.db.Session();

      if (column_hub >= 0) {
        value.hub = cursor.getString(column_hub);
      }

      if (column_start >= 0) {
        value.start = cursor.getLong(column_start);
      }

      if (column_end >= 0) {
        value.end = cursor.getLong(column_end);
      }

      // id is filled only here, so a Session made with the three-argument constructor keeps id 0
      // until it is read back through this mapper.
      if (column_id >= 0) {
        value.id = cursor.getLong(column_id);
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

    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder hub(String hub) {
      contentValues.put("hub", hub);
      return this;
    }

    public ContentValuesBuilder hubAsNull() {
      contentValues.putNull("hub");
      return this;
    }

    public ContentValuesBuilder start(long start) {
      contentValues.put("start", start);
      return this;
    }

    public ContentValuesBuilder startAsNull() {
      contentValues.putNull("start");
      return this;
    }

    public ContentValuesBuilder end(long end) {
      contentValues.put("end", end);
      return this;
    }

    public ContentValuesBuilder endAsNull() {
      contentValues.putNull("end");
      return this;
    }

    /**
     * id can be set explicitly for an insert or update, although SessionDao.addSession leaves it
     * out so the table assigns one.
     */
    public ContentValuesBuilder id(long id) {
      contentValues.put("id", id);
      return this;
    }

    public ContentValuesBuilder idAsNull() {
      contentValues.putNull("id");
      return this;
    }

  }

  private SessionMapper() {
  }

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }
}
