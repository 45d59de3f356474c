/*
 * Turns EscargotLogs rows into objects and builds ContentValues for inserting them. MAPPER reads
 * one cursor row by column name and writes the package-private fields of EscargotLogs directly,
 * since that class has no setters. ContentValuesBuilder is reached only through contentValues().
 * EscargotLogsDao.addEscargotLogs chains its setters and then calls build.
 */
package com.ralrotor.firemarshal.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class EscargotLogsMapper {

    /**
     * Default mapper implementation
     */
    public static final Func1<Cursor, EscargotLogs> MAPPER = new Func1<Cursor, EscargotLogs>() {
        @Override
        public EscargotLogs call(Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException for a missing column, so the
            // query must select all five columns. getAllEscargotLogs selects exactly these.
            int idIndex = cursor.getColumnIndexOrThrow(EscargotLogs.COLUMN_ID);
            // Indexes are found by name, so the mapper does not depend on the column order of the
            // SELECT.
            int priorityIndex = cursor.getColumnIndexOrThrow(EscargotLogs.COLUMN_PRIORITY);
            int messageIndex = cursor.getColumnIndexOrThrow(EscargotLogs.COLUMN_MESSAGE);
            int datablobIndex = cursor.getColumnIndexOrThrow(EscargotLogs.COLUMN_DATABLOB);
            int timestampIndex = cursor.getColumnIndexOrThrow(EscargotLogs.COLUMN_TIMESTAMP);


            // A new object is made for each row; a field whose branch is skipped keeps its
            // default, 0 or null.
            EscargotLogs object = new EscargotLogs();
            if (idIndex >= 0) {
                object.id = cursor.getInt(idIndex);
            }
            if (priorityIndex >= 0) {
                object.priority = cursor.getInt(priorityIndex);
            }
            if (messageIndex >= 0) {
                object.message = cursor.getString(messageIndex);
            }
            if (datablobIndex >= 0) {
                object.dataBlob = cursor.getString(datablobIndex);
            }
            if (timestampIndex >= 0) {
                // timestamp is read with getLong to match its long field, while id and priority
                // use getInt.
                object.timestamp = cursor.getLong(timestampIndex);
            }
            return object;

        }
    };

    /**
     * Builder-style class to assist in building {@link ContentValues} for
     * {@link EscargotLogs}.
     */
    public static class ContentValuesBuilder {

        /**
         * One ContentValues per builder; each setter puts one key, and calling the same setter
         * twice keeps only the last value.
         */
        private ContentValues contentValues;

        private ContentValuesBuilder() {
            contentValues = new ContentValues();
        }

        /**
         * Returns the builder's own ContentValues rather than a copy, so later setter calls still
         * change it.
         */
        public ContentValues build() {
            return contentValues;
        }

        /**
         * Putting an id makes the insert use that key instead of the one AUTOINCREMENT would pick.
         */
        public ContentValuesBuilder id(int value) {
            contentValues.put(EscargotLogs.COLUMN_ID, value);
            return this;
        }

        public ContentValuesBuilder idAsNull() {
            // A NULL id on an INTEGER PRIMARY KEY column lets SQLite choose the key itself.
            contentValues.putNull(EscargotLogs.COLUMN_ID);
            return this;
        }


        public ContentValuesBuilder priority(int value) {
            contentValues.put(EscargotLogs.COLUMN_PRIORITY, value);
            return this;
        }

        /**
         * This and the other AsNull setters for data columns store an explicit SQL NULL, which the
         * table's NOT NULL constraints reject on insert.
         */
        public ContentValuesBuilder priorityAsNull() {
            contentValues.putNull(EscargotLogs.COLUMN_PRIORITY);
            return this;
        }

        public ContentValuesBuilder message(String value) {
            contentValues.put(EscargotLogs.COLUMN_MESSAGE, value);
            return this;
        }

        public ContentValuesBuilder messageAsNull() {
            contentValues.putNull(EscargotLogs.COLUMN_MESSAGE);
            return this;
        }

        public ContentValuesBuilder dataBlob(String value) {
            contentValues.put(EscargotLogs.COLUMN_DATABLOB, value);
            return this;
        }

        public ContentValuesBuilder dataBlobAsNull() {
            contentValues.putNull(EscargotLogs.COLUMN_DATABLOB);
            return this;
        }

        public ContentValuesBuilder timestamp(long value) {
            contentValues.put(EscargotLogs.COLUMN_TIMESTAMP, value);
            return this;
        }

        public ContentValuesBuilder timestampAsNull() {
            contentValues.putNull(EscargotLogs.COLUMN_TIMESTAMP);
            return this;
        }

    }

    /**
     * Obtain a {@link ContentValues} builder to assist in creating the
     * sql query.
     */
    public static ContentValuesBuilder contentValues() {
        // Each call returns a new, empty builder.
        return new ContentValuesBuilder();
    }


    private EscargotLogsMapper() {
    }


}
