/*
 * Converts between SQLite rows and Vehicle objects for the vehicle DAO. MAPPER reads the cursor's
 * current row into a new Vehicle by setting its package-private fields directly.
 * ContentValuesBuilder goes the other way, collecting column values keyed by the Vehicle column
 * constants for inserts and updates. Both directions use the name constants in Vehicle, so
 * renaming a column there carries through to reads and writes alike.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Maps cursor rows to the relevant field in a vehicle object.
 */
public final class VehicleMapper {

    /**
     * The class holds only static members and is not meant to be instantiated.
     */
    private VehicleMapper() {}
    /**
     * Holds no state, so one shared instance serves every query. It reads only the row the cursor
     * is already on and never moves the cursor.
     */
    public static final Func1<Cursor, Vehicle> MAPPER = new Func1<Cursor, Vehicle>() {

        @Override
        public Vehicle call(Cursor cursor) {

            // Columns are found by name rather than position, so the order of the SELECT list does
            // not matter. getColumnIndexOrThrow throws IllegalArgumentException if a column is
            // missing from the query.
            int _colDate = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_DATE);
            int _colPassword = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_PASSWORD);
            int _colHub = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_HUB);
            int _colYear = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_YEAR);
            int _colName = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_NAME);
            int _colModel = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_MODEL);
            int _colId = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_ID);
            int _colMake = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_MAKE);
            int _colUser = cursor.getColumnIndexOrThrow(Vehicle.COLUMN_USER);


            // Starts from the no-argument constructor, so any field not set below keeps its
            // default of null or 0.
            Vehicle _result = new Vehicle();

            if( _colDate >= 0) _result.date = cursor.getLong(_colDate);

            if( _colPassword >= 0) _result.password = cursor.getString(_colPassword);

            if( _colHub >= 0) _result.hub = cursor.getString(_colHub);

            if( _colYear >= 0) _result.year = cursor.getString(_colYear);

            // name is the only nullable column, so a SQL NULL there gives a Vehicle with a null
            // label.
            if( _colName >= 0) _result.name = cursor.getString(_colName);

            if( _colModel >= 0) _result.model = cursor.getString(_colModel);

            if( _colId >= 0) _result.id = cursor.getLong(_colId);

            if( _colMake >= 0) _result.make = cursor.getString(_colMake);

            if( _colUser >= 0) _result.user = cursor.getString(_colUser);


            return _result;
        }
    };

    public static ContentValuesBuilder contentValues() {
        return new ContentValuesBuilder();
    }
    /**
     * Each call adds one key and returns the same builder, and a later call for the same column
     * overwrites the earlier value.
     */
    public static class ContentValuesBuilder {
        private ContentValues contentValues;

        /**
         * Instances come only from contentValues().
         */
        private ContentValuesBuilder() {
            contentValues = new ContentValues();
        }

        /**
         * Returns the builder's own ContentValues rather than a copy, so builder calls made after
         * build still change it.
         */
        public ContentValues build() {
            return contentValues;
        }

       public ContentValuesBuilder date(long date) {
            contentValues.put(Vehicle.COLUMN_DATE, date);
            return this;
        }

        /**
         * The AsNull variants store an explicit SQL NULL. For every NOT NULL column this makes an
         * insert or update fail, so of these variants only nameAsNull fits the schema.
         */
        public ContentValuesBuilder dateAsNull() {
            contentValues.putNull(Vehicle.COLUMN_DATE);
            return this;
        }
        public ContentValuesBuilder password(String password) {
            contentValues.put(Vehicle.COLUMN_PASSWORD, password);
            return this;
        }

        public ContentValuesBuilder passwordAsNull() {
            contentValues.putNull(Vehicle.COLUMN_PASSWORD);
            return this;
        }
        public ContentValuesBuilder hub(String hub) {
            contentValues.put(Vehicle.COLUMN_HUB, hub);
            return this;
        }

        public ContentValuesBuilder hubAsNull() {
            contentValues.putNull(Vehicle.COLUMN_HUB);
            return this;
        }
        public ContentValuesBuilder year(String year) {
            contentValues.put(Vehicle.COLUMN_YEAR, year);
            return this;
        }

        public ContentValuesBuilder yearAsNull() {
            contentValues.putNull(Vehicle.COLUMN_YEAR);
            return this;
        }
        public ContentValuesBuilder name(String name) {
            contentValues.put(Vehicle.COLUMN_NAME, name);
            return this;
        }

        public ContentValuesBuilder nameAsNull() {
            contentValues.putNull(Vehicle.COLUMN_NAME);
            return this;
        }
        public ContentValuesBuilder model(String model) {
            contentValues.put(Vehicle.COLUMN_MODEL, model);
            return this;
        }

        public ContentValuesBuilder modelAsNull() {
            contentValues.putNull(Vehicle.COLUMN_MODEL);
            return this;
        }
        /**
         * Setting id on an insert overrides the id SQLite would assign, and with the DAO's
         * CONFLICT_REPLACE an existing row with that id would be replaced.
         */
        public ContentValuesBuilder id(long id) {
            contentValues.put(Vehicle.COLUMN_ID, id);
            return this;
        }

        public ContentValuesBuilder idAsNull() {
            contentValues.putNull(Vehicle.COLUMN_ID);
            return this;
        }
        public ContentValuesBuilder make(String make) {
            contentValues.put(Vehicle.COLUMN_MAKE, make);
            return this;
        }

        public ContentValuesBuilder makeAsNull() {
            contentValues.putNull(Vehicle.COLUMN_MAKE);
            return this;
        }
        public ContentValuesBuilder user(String user) {
            contentValues.put(Vehicle.COLUMN_USER, user);
            return this;
        }

        public ContentValuesBuilder userAsNull() {
            contentValues.putNull(Vehicle.COLUMN_USER);
            return this;
        }

    }
}
