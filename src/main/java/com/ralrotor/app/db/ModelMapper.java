/*
 * Converts model rows between SQLite and Model objects. MAPPER looks up seven columns by name and
 * copies each into the matching package-visible field of a new Model, while ContentValuesBuilder
 * gathers column values under the Model column-name constants for writing. The builder is created
 * only through contentValues(), and its setters return the builder for chaining.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/** Creates ContentValues and Cursor mapping for Model Table in SQL. */
public final class ModelMapper {
  private ModelMapper() {
    // No instances
  }

  public static final Func1<Cursor, Model> MAPPER = new Func1<Cursor, Model>() {
    @Override public Model call(Cursor cursor) {
      // Every lookup throws when the cursor lacks that column, so a query must select all seven
      // columns for this mapper to work.
      int _image = cursor.getColumnIndexOrThrow(Model.COLUMN_IMAGE);
      int _trim = cursor.getColumnIndexOrThrow(Model.COLUMN_TRIM);
      int _year = cursor.getColumnIndexOrThrow(Model.COLUMN_YEAR);
      int _bits = cursor.getColumnIndexOrThrow(Model.COLUMN_BITS);
      int _name = cursor.getColumnIndexOrThrow(Model.COLUMN_NAME);
      int _model_id = cursor.getColumnIndexOrThrow(Model.COLUMN_MODEL_ID);
      int _make_id = cursor.getColumnIndexOrThrow(Model.COLUMN_MAKE_ID);

      Model model = new Model();

      if (_image >= 0) {
        model.image = cursor.getString(_image);
      }

      if (_trim >= 0) {
        model.trim = cursor.getString(_trim);
      }

      if (_year >= 0) {
        // The year is read as an integer here, while ModelDao.yearMapper parses the same column as
        // text.
        model.year = cursor.getLong(_year);
      }

      if (_bits >= 0) {
        model.bits = cursor.getLong(_bits);
      }

      if (_name >= 0) {
        model.name = cursor.getString(_name);
      }

      if (_model_id >= 0) {
        model.model_id = cursor.getLong(_model_id);
      }

      if (_make_id >= 0) {
        model.make_id = cursor.getLong(_make_id);
      }

      return model;
    }
  };

  public static ContentValuesBuilder contentValues() {
    return new ContentValuesBuilder();
  }

  public static class ContentValuesBuilder {

    /**
     * One ContentValues per builder; build returns this same object, so later setter calls also
     * change values already built.
     */
    private ContentValues contentValues = new ContentValues();

    private ContentValuesBuilder() {
    }

    public ContentValues build() {
      return contentValues;
    }

    public ContentValuesBuilder image(String image) {
      // A repeated setter for the same column replaces the previous value, since ContentValues
      // holds one value per key.
      contentValues.put(Model.COLUMN_IMAGE, image);
      return this;
    }

    public ContentValuesBuilder imageAsNull() {
      // putNull stores an explicit NULL for the column, unlike leaving image out, which omits the
      // column from the values.
      contentValues.putNull(Model.COLUMN_IMAGE);
      return this;
    }

    public ContentValuesBuilder trim(String trim) {
      contentValues.put(Model.COLUMN_TRIM, trim);
      return this;
    }

    public ContentValuesBuilder trimAsNull() {
      contentValues.putNull(Model.COLUMN_TRIM);
      return this;
    }

    public ContentValuesBuilder year(long year) {
      contentValues.put(Model.COLUMN_YEAR, year);
      return this;
    }

    public ContentValuesBuilder yearAsNull() {
      contentValues.putNull(Model.COLUMN_YEAR);
      return this;
    }

    public ContentValuesBuilder bits(long bits) {
      contentValues.put(Model.COLUMN_BITS, bits);
      return this;
    }

    public ContentValuesBuilder bitsAsNull() {
      contentValues.putNull(Model.COLUMN_BITS);
      return this;
    }

    public ContentValuesBuilder name(String name) {
      contentValues.put(Model.COLUMN_NAME, name);
      return this;
    }

    public ContentValuesBuilder nameAsNull() {
      contentValues.putNull(Model.COLUMN_NAME);
      return this;
    }

    public ContentValuesBuilder model_id(long model_id) {
      contentValues.put(Model.COLUMN_MODEL_ID, model_id);
      return this;
    }

    public ContentValuesBuilder model_idAsNull() {
      contentValues.putNull(Model.COLUMN_MODEL_ID);
      return this;
    }

    public ContentValuesBuilder make_id(long make_id) {
      contentValues.put(Model.COLUMN_MAKE_ID, make_id);
      return this;
    }

    public ContentValuesBuilder make_idAsNull() {
      contentValues.putNull(Model.COLUMN_MAKE_ID);
      return this;
    }
  }
}
