/*
 * Converts make rows between SQLite and Make objects: MAPPER reads one cursor row into a new Make,
 * and ContentValuesBuilder collects column values for writing. The builder is reached only through
 * contentValues(), and its setters chain by returning the same builder.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/** Creates ContentValues and Cursor mapping for Make Table in SQL. */
public final class MakeMapper {
  private MakeMapper() {
    // No instances
  }

  public static final Func1<Cursor, Make> MAPPER = new Func1<Cursor, Make>() {
    @Override public Make call(Cursor cursor) {
      // Each lookup throws if the cursor lacks that column, so the query must select image, name
      // and make_id.
      int _image = cursor.getColumnIndexOrThrow("image");
      int _name = cursor.getColumnIndexOrThrow("name");
      int _make_id = cursor.getColumnIndexOrThrow("make_id");

      Make make = new Make();

      if (_image >= 0) {
        make.image = cursor.getString(_image);
      }

      if (_name >= 0) {
        make.name = cursor.getString(_name);
      }

      if (_make_id >= 0) {
        make.make_id = cursor.getLong(_make_id);
      }

      return make;
    }
  };

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }

  public static class ContentValuesBuilder {

    /**
     * build hands out this same object, so setters called after build still change what it
     * returned.
     */
    private ContentValues contentValues = new ContentValues();

    private ContentValuesBuilder() {
    }

    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder image(String image) {
      // A second call for the same column replaces the earlier value, as ContentValues keeps one
      // value per key.
      contentValues.put("image", image);
      return this;
    }

    public ContentValuesBuilder imageAsNull() {
      contentValues.putNull("image");
      return this;
    }

    public ContentValuesBuilder name(String name) {
      contentValues.put("name", name);
      return this;
    }

    public ContentValuesBuilder nameAsNull() {
      contentValues.putNull("name");
      return this;
    }

    public ContentValuesBuilder make_id(long make_id) {
      contentValues.put("make_id", make_id);
      return this;
    }

    public ContentValuesBuilder make_idAsNull() {
      contentValues.putNull("make_id");
      return this;
    }
  }
}
