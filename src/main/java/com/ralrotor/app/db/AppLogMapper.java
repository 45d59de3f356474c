/*
 * Converts between AppLog objects and AppLog table columns in both directions. MAPPER reads the
 * current cursor row into a new AppLog, and ContentValuesBuilder collects column values for
 * inserts. Column names here must stay in step with AppLogDao's CREATE_TABLE.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

public final class AppLogMapper {

    private AppLogMapper() {
        //no instance
    }

    /**
     * Each call returns a new builder, so values set for one insert never carry into the next.
     */
    public static ContentValuesBuilder contentValues() {
        return new ContentValuesBuilder();
    }

    public static final Func1<Cursor, AppLog> MAPPER = new Func1<Cursor, AppLog>() {
        @Override public AppLog call(Cursor cursor) {
            // getColumnIndexOrThrow throws when a column is missing, so the >= 0 checks below
            // never skip a field, and any query mapped with this must select all five columns.
            final int fileNameIndex = cursor.getColumnIndexOrThrow("fileName");
            final int descriptionIndex = cursor.getColumnIndexOrThrow("description");
            final int timeIndex = cursor.getColumnIndexOrThrow("time");
            final int idIndex = cursor.getColumnIndexOrThrow("id");
            final int titleIndex = cursor.getColumnIndexOrThrow("title");

            // A fresh AppLog is built per row, filled by direct field writes, which needs the
            // fields to be visible in this package.
            AppLog item = new AppLog();
            if (fileNameIndex >= 0) item.fileName = cursor.getString(fileNameIndex);
            if (descriptionIndex >= 0) item.description = cursor.getString(descriptionIndex);
            if (timeIndex >= 0) item.time = cursor.getLong(timeIndex);
            if (idIndex >= 0) item.id = cursor.getLong(idIndex);
            if (titleIndex >= 0) item.title = cursor.getString(titleIndex);

            return item;
        }
    };

  /**
   * The builder wraps one ContentValues, and build returns that same instance, so setters called
   * after build still change what was returned.
   */
  public static class ContentValuesBuilder {

        private ContentValues contentValues;

        private ContentValuesBuilder() {
            contentValues = new ContentValues();
        }

        public ContentValues build() {
            return contentValues;
        }

        public ContentValuesBuilder fileName(String value) {
            contentValues.put("fileName", value);
            return this;
        }

        /**
         * The AsNull setters store an explicit SQL NULL, which differs from leaving a column out
         * of the ContentValues entirely.
         */
        public ContentValuesBuilder fileNameAsNull() {
            contentValues.putNull("fileName");
            return this;
        }

        public ContentValuesBuilder description(String value) {
            contentValues.put("description", value);
            return this;
        }

        public ContentValuesBuilder descriptionAsNull() {
            contentValues.putNull("description");
            return this;
        }

        public ContentValuesBuilder time(long value) {
            contentValues.put("time", value);
            return this;
        }

        public ContentValuesBuilder timeAsNull() {
            contentValues.putNull("time");
            return this;
        }

        /**
         * Setting id on an insert supplies the key explicitly instead of letting AUTOINCREMENT
         * choose it.
         */
        public ContentValuesBuilder id(long value) {
            contentValues.put("id", value);
            return this;
        }

        public ContentValuesBuilder idAsNull() {
            contentValues.putNull("id");
            return this;
        }

        public ContentValuesBuilder title(String value) {
            contentValues.put("title", value);
            return this;
        }

        public ContentValuesBuilder titleAsNull() {
            contentValues.putNull("title");
            return this;
        }
    }
}
