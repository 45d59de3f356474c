/*
 * Turns cursor rows into Drivetrain objects and builds ContentValues for writing them, using the
 * same fifteen column names in both directions. MAPPER reads the cursor's current row into a new
 * Drivetrain by assigning its package-private fields directly, choosing getString, getLong or
 * getDouble per column. contentValues() hands out a fresh ContentValuesBuilder whose chained
 * setters fill one ContentValues, which build() then returns.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Maps a {@link Cursor} row to a POJO {@link Drivetrain} instance.
 */
public final class DrivetrainMapper {

  /**
   * Private constructor: the class offers only static members, so it is not meant to be
   * instantiated.
   */
  private DrivetrainMapper() {
  }

  /**
   * Stateless and shared, so the one instance can be passed wherever a Func1<Cursor, Drivetrain>
   * row mapper is expected; it reads only the row the cursor already points at and never moves the
   * cursor.
   */
  public static final Func1<Cursor, Drivetrain> MAPPER = new Func1<Cursor, Drivetrain>() {
    @Override public Drivetrain call(Cursor cursor) {
      // All fifteen names must be in the cursor's projection, because getColumnIndexOrThrow throws
      // IllegalArgumentException for a missing column, so a query selecting fewer columns fails
      // here before any value is read.
      int drive_typeIndex = cursor.getColumnIndexOrThrow("drive_type");
      int mpg_cityIndex = cursor.getColumnIndexOrThrow("mpg_city");
      int horsepowerIndex = cursor.getColumnIndexOrThrow("horsepower");
      int horsepowerRPMIndex = cursor.getColumnIndexOrThrow("horsepowerRPM");
      int range_cityIndex = cursor.getColumnIndexOrThrow("range_city");
      int fuelIndex = cursor.getColumnIndexOrThrow("fuel");
      int torqueIndex = cursor.getColumnIndexOrThrow("torque");
      int model_idIndex = cursor.getColumnIndexOrThrow("model_id");
      int range_hwyIndex = cursor.getColumnIndexOrThrow("range_hwy");
      int mpg_hwyIndex = cursor.getColumnIndexOrThrow("mpg_hwy");
      int engine_typeIndex = cursor.getColumnIndexOrThrow("engine_type");
      int transmissionIndex = cursor.getColumnIndexOrThrow("transmission");
      int fuel_capacityIndex = cursor.getColumnIndexOrThrow("fuel_capacity");
      int engine_sizeIndex = cursor.getColumnIndexOrThrow("engine_size");
      int torqueRPMIndex = cursor.getColumnIndexOrThrow("torqueRPM");

      // A new object per call, so mapping a cursor of n rows yields n independent Drivetrain
      // instances.
      Drivetrain item = new Drivetrain();

      // Each column is read with the getter matching its Drivetrain field: getString for the four
      // text columns, getLong for the mpg, horsepower, torque, RPM and model_id columns, and
      // getDouble for the two ranges, fuel_capacity and engine_size.
      if (drive_typeIndex >= 0) {
        item.drive_type = cursor.getString(drive_typeIndex);
      }
      if (mpg_cityIndex >= 0) {
        item.mpg_city = cursor.getLong(mpg_cityIndex);
      }
      if (horsepowerIndex >= 0) {
        item.horsepower = cursor.getLong(horsepowerIndex);
      }
      if (horsepowerRPMIndex >= 0) {
        item.horsepowerRPM = cursor.getLong(horsepowerRPMIndex);
      }
      if (range_cityIndex >= 0) {
        item.range_city = cursor.getDouble(range_cityIndex);
      }
      if (fuelIndex >= 0) {
        item.fuel = cursor.getString(fuelIndex);
      }
      if (torqueIndex >= 0) {
        item.torque = cursor.getLong(torqueIndex);
      }
      if (model_idIndex >= 0) {
        item.model_id = cursor.getLong(model_idIndex);
      }
      if (range_hwyIndex >= 0) {
        item.range_hwy = cursor.getDouble(range_hwyIndex);
      }
      if (mpg_hwyIndex >= 0) {
        item.mpg_hwy = cursor.getLong(mpg_hwyIndex);
      }
      if (engine_typeIndex >= 0) {
        item.engine_type = cursor.getString(engine_typeIndex);
      }
      if (transmissionIndex >= 0) {
        item.transmission = cursor.getString(transmissionIndex);
      }
      if (fuel_capacityIndex >= 0) {
        item.fuel_capacity = cursor.getDouble(fuel_capacityIndex);
      }
      if (engine_sizeIndex >= 0) {
        item.engine_size = cursor.getDouble(engine_sizeIndex);
      }
      if (torqueRPMIndex >= 0) {
        item.torqueRPM = cursor.getLong(torqueRPMIndex);
      }

      return item;
    }
  };

  /**
   * Each call starts a new, empty builder, so separate builders never share values.
   */
  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }

  /**
   * Columns never set are left out of the ContentValues entirely, unlike the AsNull methods, which
   * store an explicit NULL; setting the same column twice keeps the last value. For example,
   * contentValues().horsepower(300).torqueAsNull().build() holds exactly two entries,
   * horsepower=300 and torque=NULL.
   */
  public static class ContentValuesBuilder {
    /**
     * One instance per builder, filled in place by every setter.
     */
    private ContentValues contentValues;

    private ContentValuesBuilder() {
      contentValues = new ContentValues();
    }

    /**
     * Returns the prepared {@link ContentValues}.
     *
     * @return ContentValues. Never null.
     */
    public ContentValues build() {
      // Returns the builder's own instance rather than a copy, so further setter calls on this
      // builder still change the values already returned.
      return contentValues;
    }

    /**
     * Each setter puts its column and returns this so calls can be chained; passing a null String
     * stores NULL, the same as drive_typeAsNull.
     */
    public ContentValuesBuilder drive_type(String value) {
      contentValues.put("drive_type", value);
      return this;
    }
    public ContentValuesBuilder drive_typeAsNull() {
      contentValues.putNull("drive_type");
      return this;
    }

    public ContentValuesBuilder mpg_city(long value) {
      contentValues.put("mpg_city", value);
      return this;
    }
    public ContentValuesBuilder mpg_cityAsNull() {
      contentValues.putNull("mpg_city");
      return this;
    }

    public ContentValuesBuilder horsepower(long value) {
      contentValues.put("horsepower", value);
      return this;
    }
    public ContentValuesBuilder horsepowerAsNull() {
      contentValues.putNull("horsepower");
      return this;
    }

    public ContentValuesBuilder horsepowerRPM(long value) {
      contentValues.put("horsepowerRPM", value);
      return this;
    }
    public ContentValuesBuilder horsepowerRPMAsNull() {
      contentValues.putNull("horsepowerRPM");
      return this;
    }

    /**
     * Written as a double, matching the getDouble read of this column in MAPPER.
     */
    public ContentValuesBuilder range_city(double value) {
      contentValues.put("range_city", value);
      return this;
    }
    public ContentValuesBuilder range_cityAsNull() {
      contentValues.putNull("range_city");
      return this;
    }

    public ContentValuesBuilder fuel(String value) {
      contentValues.put("fuel", value);
      return this;
    }
    public ContentValuesBuilder fuelAsNull() {
      contentValues.putNull("fuel");
      return this;
    }

    public ContentValuesBuilder torque(long value) {
      contentValues.put("torque", value);
      return this;
    }
    public ContentValuesBuilder torqueAsNull() {
      contentValues.putNull("torque");
      return this;
    }

    public ContentValuesBuilder model_id(long value) {
      contentValues.put("model_id", value);
      return this;
    }
    public ContentValuesBuilder model_idAsNull() {
      contentValues.putNull("model_id");
      return this;
    }

    public ContentValuesBuilder range_hwy(double value) {
      contentValues.put("range_hwy", value);
      return this;
    }
    public ContentValuesBuilder range_hwyAsNull() {
      contentValues.putNull("range_hwy");
      return this;
    }

    public ContentValuesBuilder mpg_hwy(long value) {
      contentValues.put("mpg_hwy", value);
      return this;
    }
    public ContentValuesBuilder mpg_hwyAsNull() {
      contentValues.putNull("mpg_hwy");
      return this;
    }

    public ContentValuesBuilder engine_type(String value) {
      contentValues.put("engine_type", value);
      return this;
    }
    public ContentValuesBuilder engine_typeAsNull() {
      contentValues.putNull("engine_type");
      return this;
    }

    public ContentValuesBuilder transmission(String value) {
      contentValues.put("transmission", value);
      return this;
    }
    public ContentValuesBuilder transmissionAsNull() {
      contentValues.putNull("transmission");
      return this;
    }

    public ContentValuesBuilder fuel_capacity(double value) {
      contentValues.put("fuel_capacity", value);
      return this;
    }
    public ContentValuesBuilder fuel_capacityAsNull() {
      contentValues.putNull("fuel_capacity");
      return this;
    }

    public ContentValuesBuilder engine_size(double value) {
      contentValues.put("engine_size", value);
      return this;
    }
    public ContentValuesBuilder engine_sizeAsNull() {
      contentValues.putNull("engine_size");
      return this;
    }

    public ContentValuesBuilder torqueRPM(long value) {
      contentValues.put("torqueRPM", value);
      return this;
    }
    public ContentValuesBuilder torqueRPMAsNull() {
      contentValues.putNull("torqueRPM");
      return this;
    }
  }
}
