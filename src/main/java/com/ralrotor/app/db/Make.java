/*
 * Models one car make, a numeric make_id, a name and an image string, with TABLE_NAME and the
 * COLUMN_ constants naming the make table and its columns. Fields are package-private so classes
 * in this package can fill them directly.
 */
package com.ralrotor.app.db;

public class Make {

  public static final String TABLE_NAME = "make";

  public static final String COLUMN_MAKE_MAKE_ID = "make_make_id";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_IMAGE = "image";
  public static final String COLUMN_MAKE_NAME = "make_name";
  public static final String COLUMN_MAKE_ID = "make_id";
  public static final String COLUMN_MAKE_IMAGE = "make_image";

  // columns
  long make_id;
  String name;
  String image;

  public Make() {
  }

  public Make(long make_id, String name, String image) {
    this.make_id = make_id;
    this.name = name;
    this.image = image;
  }

  public long getMake_id() {
    return make_id;
  }

  public String getName() {
    return name;
  }

  public String getImage() {
    return image;
  }
}
