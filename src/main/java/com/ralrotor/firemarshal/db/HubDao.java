/*
 * Manages the hub table through the sqlbrite-dao base class. createTable and onUpgrade keep the
 * schema at the version DatabaseManager sets. The query methods read rows through
 * HubMapper.MAPPER, and the write methods build ContentValues with HubMapper's builder. Lookups by
 * MAC or beacon UUID end their stream once no matching row comes back.
 */
package com.ralrotor.firemarshal.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

/**
 * DAO class to hold public methods for hub table
 * <p/>
 */
public class HubDao extends Dao {

    /**
     * Selects every column, which HubMapper needs since it requires all six by name.
     */
    private static final String ALL = "*";

    @Override
    public void createTable(SQLiteDatabase db) {
        // As an INTEGER PRIMARY KEY, id is chosen by SQLite when an insert leaves it out; the
        // UNIQUE columns allow one row per beacon UUID and per BTLE MAC.
        CREATE_TABLE(
                Hub.TABLE_NAME,
                // id
                Hub.COLUMN_ID + " INTEGER PRIMARY KEY NOT NULL",
                // beacon uuid
                Hub.COLUMN_BEACON_UUID + " TEXT UNIQUE NOT NULL",
                // btle mac
                Hub.COLUMN_BTLE_MAC + " TEXT UNIQUE NOT NULL",
                // wifi ssid
                Hub.COLUMN_WIFI_SSID + " TEXT NOT NULL",
                // wifi password
                Hub.COLUMN_WIFI_PASS + " TEXT NOT NULL",
                // date added
                Hub.COLUMN_DATE_ADDED + " INTEGER")
                .execute(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.d("onUpgrade - table " + Hub.TABLE_NAME + " old version: " + oldVersion + " new version: " + newVersion);
        // Example: a version 1 database opened at version 2 gains date_added, holding NULL in
        // existing rows; any other old version needs no change.
        switch (oldVersion) {
            case DatabaseManager.FIRST_DB_VERSION:
                ALTER_TABLE(Hub.TABLE_NAME).ADD_COLUMN(Hub.COLUMN_DATE_ADDED + " INTEGER").execute(db);
                break;
            default:
                break;
        }
    }

    public Observable<Hub> getHubById(long id) {
        // LIMIT 1 is appended to the WHERE text so at most one row is read.
        return query(SELECT(ALL)
                .FROM(Hub.TABLE_NAME)
                .WHERE(Hub.COLUMN_ID + " = ?" + " LIMIT 1"))
                .args(String.valueOf(id))
                .run()
                .mapToOne(HubMapper.MAPPER);
    }

    public Observable<Hub> getHubByBtleMac(@NonNull String btleMac) {
        // Zero rows map to null instead of an error, and takeWhile then completes the stream
        // rather than passing null on; getHubByBeaconUuid works the same way.
        return query(SELECT(ALL)
                .FROM(Hub.TABLE_NAME)
                .WHERE(Hub.COLUMN_BTLE_MAC + " = ?" + " LIMIT 1"))
                .args(btleMac)
                .run()
                .mapToOneOrDefault(HubMapper.MAPPER, null)
                .takeWhile(new Func1<Hub, Boolean>() {
                    @Override
                    public Boolean call(Hub hub) {
                        return hub != null;
                    }
                });
    }

    public Observable<Hub> getHubByBeaconUuid(@NonNull String beaconUuid) {
        return query(SELECT(ALL)
                .FROM(Hub.TABLE_NAME)
                .WHERE(Hub.COLUMN_BEACON_UUID + " = ?" + " LIMIT 1"))
                .args(beaconUuid)
                .run()
                .mapToOneOrDefault(HubMapper.MAPPER, null)
                .takeWhile(new Func1<Hub, Boolean>() {
                    @Override
                    public Boolean call(Hub hub) {
                        return hub != null;
                    }
                });
    }

    public Observable<List<Hub>> getAllHubs() {
        // DESC puts the newest hub first; SQLite sorts NULL lowest, so rows without date_added
        // come last.
        return query(SELECT(ALL)
                .FROM(Hub.TABLE_NAME)
                .ORDER_BY(Hub.COLUMN_DATE_ADDED + " DESC"))
                .run()
                .mapToList(HubMapper.MAPPER)
                .takeWhile( hubs -> hubs != null );
    }

    public Observable<Long> addHub(@NonNull String btleMac, @NonNull String beaconUuid,
                                         @NonNull String wifiSsid, @NonNull String wifiPass) {

        // build out the values set
        final ContentValues values = HubMapper.contentValues()
                .beaconUuid(beaconUuid)
                .btleMac(btleMac)
                .wifiSsid(wifiSsid)
                .wifiPass(wifiPass)
                .dateAdded(System.currentTimeMillis())
                .build();

       // id is left out so SQLite assigns it; a repeated beacon UUID or BTLE MAC breaks a UNIQUE
       // constraint and no row is added.
       return insert(Hub.TABLE_NAME, values);
    }

    public Observable<Integer> updateBtleMacForBeacon(@NonNull String beaconUuid, @NonNull String btleMac) {
        // build beacon content values
        final ContentValues beaconValues = HubMapper.contentValues()
                .btleMac(btleMac)
                .build();

        // Only btle_mac changes; emits the number of rows updated, at most one since b_uuid is
        // UNIQUE.
        return update(Hub.TABLE_NAME, beaconValues, "b_uuid = ?", beaconUuid);
    }

    public Observable<Integer> deleteHubByBtleMac(@NonNull String btleMac) {
        // Emits the number of deleted rows, 0 when no hub has that MAC.
        return delete(Hub.TABLE_NAME, "btle_mac = ?", btleMac);
    }

}
