/*
 * Describes one row of the model table: the constants give the table and column names that the
 * queries and ModelMapper use, and the fields hold one row's values.
 */
package com.ralrotor.app.db;

public class Model {

  public static final String TABLE_NAME = "model";

  // Columns
  public static final String COLUMN_MODEL_ID = "model_id";
  public static final String COLUMN_BITS = "bits";
  public static final String COLUMN_MAKE_ID = "make_id";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_TRIM = "trim";
  public static final String COLUMN_IMAGE = "image";

  public static final String COLUMN_YEAR = "year";
  public static final String COLUMN_MODEL_NAME = "model_name";

  public static final String COLUMN_MODEL_MAKE_ID = "model_make_id";
  public static final String COLUMN_MODEL_IMAGE = "model_image";


  /**
   * Package-visible so ModelMapper can fill them directly; the no-argument constructor leaves the
   * longs at 0 and the strings null until then.
   */
  long model_id, bits, year, make_id;
  String name, trim, image;

  public Model() {

  }

  /**
   * All seven values are set at once in field order, with nothing checked or defaulted.
   */
  public Model(long model_id, long bits, long year, long make_id, String name, String trim, String image) {

    this.model_id = model_id;
    this.bits = bits;
    this.year = year;
    this.make_id = make_id;
    this.name = name;
    this.trim = trim;
    this.image = image;
  }

  public long getModel_id() {
    return this.model_id;
  }

  public long getBits() {
    return this.bits;
  }

  public long getYear() {
    return this.year;
  }

  public long getMake_id() {
    return this.make_id;
  }

  public String getName() {
    return this.name;
  }

  public String getTrim() {
    return this.trim;
  }

  public String getImage() {
    return this.image;
  }
}
