/*
 * Converts hub rows to Hub objects and builds ContentValues for writes to the hub table. MAPPER
 * finds each of the six columns by name and copies it into a new Hub, so any query passed to it
 * must return all six; HubDao selects * for that. ContentValuesBuilder, obtained from
 * contentValues(), collects column values for addHub and updateBtleMacForBeacon.
 */
package com.ralrotor.firemarshal.db;

import android.content.ContentValues;
import android.database.Cursor;

import rx.functions.Func1;

/**
 * Holds only static members; the private constructor prevents instances.
 */
public final class HubMapper {

    /**
     * Default mapper implementation
     */
    public static final Func1<Cursor, Hub> MAPPER = new Func1<Cursor, Hub>() {
        @Override
        public Hub call(Cursor cursor) {
            // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent from
            // the cursor, so a query missing date_added or any other column fails here.
            int wifiSsidIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_WIFI_SSID);
            int dateAddedIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_DATE_ADDED);
            int beaconUuidIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_BEACON_UUID);
            int btleMacIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_BTLE_MAC);
            int wifiPassIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_WIFI_PASS);
            int idIndex = cursor.getColumnIndexOrThrow(Hub.COLUMN_ID);

            // A new object is made for each row; fields whose branch is skipped keep 0 or null.
            Hub object = new Hub();

            if (wifiSsidIndex >= 0) {
                object.wifiSsid = cursor.getString(wifiSsidIndex);
            }
            if (dateAddedIndex >= 0) {
                object.dateAdded = cursor.getLong(dateAddedIndex);
            }
            if (beaconUuidIndex >= 0) {
                object.beaconUuid = cursor.getString(beaconUuidIndex);
            }
            if (btleMacIndex >= 0) {
                object.btleMac = cursor.getString(btleMacIndex);
            }
            if (wifiPassIndex >= 0) {
                object.wifiPass = cursor.getString(wifiPassIndex);
            }
            if (idIndex >= 0) {
                // id is read as an int and widened to the long field by setId.
                object.setId(cursor.getInt(idIndex));
            }
            return object;
        }
    };

    /**
     * Builder-style class to assist in building {@link ContentValues} for
     * {@link Hub}.
     */
    public static class ContentValuesBuilder {

        /**
         * Each setter puts one key; repeating a setter keeps only its last value.
         */
        private ContentValues contentValues;

        private ContentValuesBuilder() {
            contentValues = new ContentValues();
        }

        /**
         * Hands back the builder's own ContentValues, not a copy, so later setter calls still
         * change it.
         */
        public ContentValues build() {
            return contentValues;
        }


        public ContentValuesBuilder wifiSsid(String value) {
            contentValues.put(Hub.COLUMN_WIFI_SSID, value);
            return this;
        }

        public ContentValuesBuilder wifiSsidAsNull() {
            contentValues.putNull(Hub.COLUMN_WIFI_SSID);
            return this;
        }

        /**
         * addHub passes System.currentTimeMillis here.
         */
        public ContentValuesBuilder dateAdded(long value) {
            contentValues.put(Hub.COLUMN_DATE_ADDED, value);
            return this;
        }

        /**
         * date_added is the only hub column besides id without NOT NULL, so among the data columns
         * it alone accepts an explicit null on write.
         */
        public ContentValuesBuilder dateAddedAsNull() {
            contentValues.putNull(Hub.COLUMN_DATE_ADDED);
            return this;
        }

        public ContentValuesBuilder beaconUuid(String value) {
            contentValues.put(Hub.COLUMN_BEACON_UUID, value);
            return this;
        }

        public ContentValuesBuilder beaconUuidAsNull() {
            contentValues.putNull(Hub.COLUMN_BEACON_UUID);
            return this;
        }
        public ContentValuesBuilder btleMac(String value) {
            contentValues.put(Hub.COLUMN_BTLE_MAC, value);
            return this;
        }

        public ContentValuesBuilder btleMacAsNull() {
            contentValues.putNull(Hub.COLUMN_BTLE_MAC);
            return this;
        }

        public ContentValuesBuilder wifiPass(String value) {
            contentValues.put(Hub.COLUMN_WIFI_PASS, value);
            return this;
        }

        public ContentValuesBuilder wifiPassAsNull() {
            contentValues.putNull(Hub.COLUMN_WIFI_PASS);
            return this;
        }
        /**
         * Setting id makes the write use that key instead of one chosen by SQLite.
         */
        public ContentValuesBuilder id(int value) {
            contentValues.put(Hub.COLUMN_ID, value);
            return this;
        }

        public ContentValuesBuilder idAsNull() {
            contentValues.putNull(Hub.COLUMN_ID);
            return this;
        }
    }

    /**
     * Obtain a {@link ContentValues} builder to assist in creating the
     * sql query.
     */
    public static ContentValuesBuilder contentValues() {
        // Each call starts a new, empty builder.
        return new ContentValuesBuilder();
    }


    private HubMapper() {
    }

}
