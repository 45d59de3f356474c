/*
 * Converts rows of the table behind Obd into Obd objects and builds ContentValues for writing that
 * table. MAPPER is the read side: it is handed a Cursor already positioned on a row, looks up all
 * twelve column indexes by name, then copies each value into a fresh Obd. The write side starts at
 * contentValues(), which returns a new builder whose chained setters fill one ContentValues map.
 * build() then hands that same map to the caller for an insert or update.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Dao Mapper for table {@link com.ralrotor.app.db.Obd}.
 */
public final class ObdMapper {

  /**
   * Maps a Cursor to an Object of type {@link com.ralrotor.app.db.Obd}
   */
  public static final Func1<Cursor, com.ralrotor.app.db.Obd> MAPPER = new Func1<Cursor, com.ralrotor.app.db.Obd>() {
    // Reads only the current row and never moves the cursor, so the caller, such as a mapToList
    // loop, owns positioning and closing. Each call returns a new Obd, so results from different
    // rows share no state.
    @Override
    public com.ralrotor.app.db.Obd call(Cursor cursor) {
      // getColumnIndexOrThrow throws IllegalArgumentException when a name is absent, so a SELECT
      // that omits any of these twelve columns fails here before any field is filled.
      int column_park_bit = cursor.getColumnIndexOrThrow("park_bit");
      int column_reverse_bit = cursor.getColumnIndexOrThrow("reverse_bit");
      int column_gear_bit_position = cursor.getColumnIndexOrThrow("gear_bit_position");
      int column_location = cursor.getColumnIndexOrThrow("location");
      int column_brake_bit_position = cursor.getColumnIndexOrThrow("brake_bit_position");
      int column_model_id = cursor.getColumnIndexOrThrow("model_id");
      int column_gear_pid = cursor.getColumnIndexOrThrow("gear_pid");
      int column_neutral_bit = cursor.getColumnIndexOrThrow("neutral_bit");
      int column_brake_on_pid = cursor.getColumnIndexOrThrow("brake_on_pid");
      int column_parking_brake_pid = cursor.getColumnIndexOrThrow("parking_brake_pid");
      int column_brake_off_pid = cursor.getColumnIndexOrThrow("brake_off_pid");
      int column_drive_bit = cursor.getColumnIndexOrThrow("drive_bit");

      // Obd fields are assigned directly below, so they must stay visible to this package; making
      // one private in Obd would stop this class compiling.
      com.ralrotor.app.db.Obd value = new com.ralrotor.app.db.Obd();

      // Because a missing column has already thrown above, every index that reaches these checks
      // is zero or more, and each branch runs.
      if (column_park_bit >= 0) {
        value.park_bit = cursor.getString(column_park_bit);
      }

      if (column_reverse_bit >= 0) {
        value.reverse_bit = cursor.getString(column_reverse_bit);
      }

      if (column_gear_bit_position >= 0) {
        value.gear_bit_position = cursor.getString(column_gear_bit_position);
      }

      // location and model_id are the only columns read with getLong; every other column is read
      // with getString, so the bit and pid values reach Obd as text.
      if (column_location >= 0) {
        value.location = cursor.getLong(column_location);
      }

      if (column_brake_bit_position >= 0) {
        value.brake_bit_position = cursor.getString(column_brake_bit_position);
      }

      if (column_model_id >= 0) {
        value.model_id = cursor.getLong(column_model_id);
      }

      if (column_gear_pid >= 0) {
        value.gear_pid = cursor.getString(column_gear_pid);
      }

      if (column_neutral_bit >= 0) {
        value.neutral_bit = cursor.getString(column_neutral_bit);
      }

      if (column_brake_on_pid >= 0) {
        value.brake_on_pid = cursor.getString(column_brake_on_pid);
      }

      if (column_parking_brake_pid >= 0) {
        value.parking_brake_pid = cursor.getString(column_parking_brake_pid);
      }

      if (column_brake_off_pid >= 0) {
        value.brake_off_pid = cursor.getString(column_brake_off_pid);
      }

      if (column_drive_bit >= 0) {
        value.drive_bit = cursor.getString(column_drive_bit);
      }

      return value;
    }
  };

  /**
   * Builder for {@link android.content.ContentValues} to insert data into table
   */
  public static class ContentValuesBuilder {

    /**
     * One map per builder; setters write into it in call order, and a later call for the same
     * column overwrites the earlier value.
     */
    private ContentValues contentValues;

    /**
     * Private so builders come only from ObdMapper.contentValues(), which gives each caller a
     * fresh, empty map.
     */
    private ContentValuesBuilder() {
      contentValues = new ContentValues();
    }

    /**
     * Returns the builder's own map rather than a copy, so setters called after build() still
     * change the ContentValues already handed out.
     */
    public ContentValues build() {
      return contentValues;
    }

    /**
     * A column never set is left out of the map entirely, which differs from the AsNull variant:
     * an insert leaves an omitted column to the table default and an update leaves it unchanged,
     * while putNull writes SQL NULL.
     */
    public ContentValuesBuilder park_bit(String park_bit) {
      contentValues.put("park_bit", park_bit);
      return this;
    }

    public ContentValuesBuilder park_bitAsNull() {
      contentValues.putNull("park_bit");
      return this;
    }

    public ContentValuesBuilder reverse_bit(String reverse_bit) {
      contentValues.put("reverse_bit", reverse_bit);
      return this;
    }

    public ContentValuesBuilder reverse_bitAsNull() {
      contentValues.putNull("reverse_bit");
      return this;
    }

    public ContentValuesBuilder gear_bit_position(String gear_bit_position) {
      contentValues.put("gear_bit_position", gear_bit_position);
      return this;
    }

    public ContentValuesBuilder gear_bit_positionAsNull() {
      contentValues.putNull("gear_bit_position");
      return this;
    }

    /**
     * location and model_id are the only long-valued setters, matching the two getLong reads in
     * MAPPER.
     */
    public ContentValuesBuilder location(long location) {
      contentValues.put("location", location);
      return this;
    }

    public ContentValuesBuilder locationAsNull() {
      contentValues.putNull("location");
      return this;
    }

    public ContentValuesBuilder brake_bit_position(String brake_bit_position) {
      contentValues.put("brake_bit_position", brake_bit_position);
      return this;
    }

    public ContentValuesBuilder brake_bit_positionAsNull() {
      contentValues.putNull("brake_bit_position");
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

    public ContentValuesBuilder gear_pid(String gear_pid) {
      contentValues.put("gear_pid", gear_pid);
      return this;
    }

    public ContentValuesBuilder gear_pidAsNull() {
      contentValues.putNull("gear_pid");
      return this;
    }

    public ContentValuesBuilder neutral_bit(String neutral_bit) {
      contentValues.put("neutral_bit", neutral_bit);
      return this;
    }

    public ContentValuesBuilder neutral_bitAsNull() {
      contentValues.putNull("neutral_bit");
      return this;
    }

    public ContentValuesBuilder brake_on_pid(String brake_on_pid) {
      contentValues.put("brake_on_pid", brake_on_pid);
      return this;
    }

    public ContentValuesBuilder brake_on_pidAsNull() {
      contentValues.putNull("brake_on_pid");
      return this;
    }

    public ContentValuesBuilder parking_brake_pid(String parking_brake_pid) {
      contentValues.put("parking_brake_pid", parking_brake_pid);
      return this;
    }

    public ContentValuesBuilder parking_brake_pidAsNull() {
      contentValues.putNull("parking_brake_pid");
      return this;
    }

    public ContentValuesBuilder brake_off_pid(String brake_off_pid) {
      contentValues.put("brake_off_pid", brake_off_pid);
      return this;
    }

    public ContentValuesBuilder brake_off_pidAsNull() {
      contentValues.putNull("brake_off_pid");
      return this;
    }

    public ContentValuesBuilder drive_bit(String drive_bit) {
      contentValues.put("drive_bit", drive_bit);
      return this;
    }

    public ContentValuesBuilder drive_bitAsNull() {
      contentValues.putNull("drive_bit");
      return this;
    }

  }

  /**
   * Private so the class is used only through MAPPER and contentValues().
   */
  private ObdMapper() {
  }

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }
}
