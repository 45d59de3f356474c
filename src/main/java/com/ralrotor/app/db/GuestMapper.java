/*
 * Converts between GuestTable rows and Guest objects. MAPPER reads the id, hub and user columns of
 * the cursor's current row into a new Guest, filling its package-private fields, and
 * ContentValuesBuilder collects values keyed by Guest's column constants. GuestDao maps query
 * results through MAPPER and builds insert values with hub and user only.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Maps a {@link Cursor} row to a POJO {@link Guest} instance.
 */
public final class GuestMapper {

  private GuestMapper() {
  }

  public static final Func1<Cursor, Guest> MAPPER = new Func1<Cursor, Guest>() {
    @Override public Guest call(Cursor cursor) {
      // All three columns must be selected, since getColumnIndexOrThrow throws
      // IllegalArgumentException for any missing name.
      int hub_index = cursor.getColumnIndexOrThrow(Guest.COLUMN_HUB);
      int id_index = cursor.getColumnIndexOrThrow(Guest.COLUMN_ID);
      int user_index = cursor.getColumnIndexOrThrow(Guest.COLUMN_USER);


      Guest item = new Guest();

      if (hub_index >= 0) {
        item.hub = cursor.getLong(hub_index);
      }
      if (id_index>= 0) {
        item.id = cursor.getLong(id_index);
      }
      if (user_index >= 0) {
        item.user = cursor.getString(user_index);
      }


      return item;

    }
  };

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }

  public static class ContentValuesBuilder {
    private ContentValues contentValues;

    /**
     * Reached only through contentValues(), so each builder starts with its own empty
     * ContentValues.
     */
    private ContentValuesBuilder() {
      contentValues = new ContentValues();
    }

    /**
     * Returns the prepared {@link ContentValues}.
     *
     * @return ContentValues. Never null.
     */
    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder hub(long value) {
      contentValues.put(Guest.COLUMN_HUB, value);
      return this;
    }
    public ContentValuesBuilder hubAsNull() {
      contentValues.putNull(Guest.COLUMN_HUB);
      return this;
    }

    /**
     * An id that already exists, put into an insert made with CONFLICT_REPLACE as
     * GuestDao.addGuest does, replaces that row instead of adding one.
     */
    public ContentValuesBuilder id(long value) {
      contentValues.put(Guest.COLUMN_ID, value);
      return this;
    }
    public ContentValuesBuilder idAsNull() {
      contentValues.putNull(Guest.COLUMN_ID);
      return this;
    }

    public ContentValuesBuilder user(String value) {
      contentValues.put(Guest.COLUMN_USER, value);
      return this;
    }
    public ContentValuesBuilder userAsNull() {
      contentValues.putNull(Guest.COLUMN_USER);
      return this;
    }





  }
}
