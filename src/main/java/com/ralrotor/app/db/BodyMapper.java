/*
 * Converts between Body objects and body table columns. MAPPER reads the current cursor row into a
 * new Body by writing its package-private fields directly. ContentValuesBuilder gathers column
 * values, where each setter puts one column and returns the builder for chaining. The column
 * strings here repeat Body's COLUMN_ constants, so renaming a column means changing both.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

public final class BodyMapper {

    private BodyMapper() {
        //no instance
    }

    /**
     * A new builder per call keeps values from one write out of the next.
     */
    public static ContentValuesBuilder contentValues() {
        return new ContentValuesBuilder();
    }

    public static final Func1<Cursor, Body> MAPPER = new Func1<Cursor, Body>() {
        @Override public Body call(Cursor cursor) {
            // getColumnIndexOrThrow throws on a missing column, so the >= 0 checks below always
            // pass, and a query used with this mapper must select all six columns.
            final int wheelbaseIndex = cursor.getColumnIndexOrThrow("wheelbase");
            final int lengthIndex = cursor.getColumnIndexOrThrow("length");
            final int widthIndex = cursor.getColumnIndexOrThrow("width");
            final int model_idIndex = cursor.getColumnIndexOrThrow("model_id");
            final int typeIndex = cursor.getColumnIndexOrThrow("type");
            final int heightIndex = cursor.getColumnIndexOrThrow("height");

            // One new Body is built per cursor row, and every field is overwritten from that row.
            Body item = new Body();
            if (wheelbaseIndex >= 0) item.wheelbase = cursor.getLong(wheelbaseIndex);
            if (lengthIndex >= 0) item.length = cursor.getLong(lengthIndex);
            if (widthIndex >= 0) item.width = cursor.getLong(widthIndex);
            if (model_idIndex >= 0) item.model_id = cursor.getLong(model_idIndex);
            if (typeIndex >= 0) item.type = cursor.getString(typeIndex);
            if (heightIndex >= 0) item.height = cursor.getLong(heightIndex);

            return item;
        }
    };

  /**
   * build returns the builder's own ContentValues, not a copy; for example
   * contentValues().length(4500).widthAsNull().build() holds length=4500 and width=NULL, and the
   * other columns are absent.
   */
  public static class ContentValuesBuilder {

        private ContentValues contentValues;

        private ContentValuesBuilder() {
            contentValues = new ContentValues();
        }

        public ContentValues build() {
            return contentValues;
        }

        public ContentValuesBuilder wheelbase(long value) {
            contentValues.put("wheelbase", value);
            return this;
        }

        /**
         * An AsNull setter writes an explicit SQL NULL, which is not the same as leaving the
         * column out.
         */
        public ContentValuesBuilder wheelbaseAsNull() {
            contentValues.putNull("wheelbase");
            return this;
        }

        public ContentValuesBuilder length(long value) {
            contentValues.put("length", value);
            return this;
        }

        public ContentValuesBuilder lengthAsNull() {
            contentValues.putNull("length");
            return this;
        }

        public ContentValuesBuilder width(long value) {
            contentValues.put("width", value);
            return this;
        }

        public ContentValuesBuilder widthAsNull() {
            contentValues.putNull("width");
            return this;
        }

        /**
         * model_id is the column that ties a body row to a model.
         */
        public ContentValuesBuilder model_id(long value) {
            contentValues.put("model_id", value);
            return this;
        }

        public ContentValuesBuilder model_idAsNull() {
            contentValues.putNull("model_id");
            return this;
        }

        public ContentValuesBuilder type(String value) {
            contentValues.put("type", value);
            return this;
        }

        public ContentValuesBuilder typeAsNull() {
            contentValues.putNull("type");
            return this;
        }

        public ContentValuesBuilder height(long value) {
            contentValues.put("height", value);
            return this;
        }

        public ContentValuesBuilder heightAsNull() {
            contentValues.putNull("height");
            return this;
        }
    }
}
