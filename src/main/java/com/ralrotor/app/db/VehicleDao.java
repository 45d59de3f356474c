/*
 * Creates the vehicle table and runs every read, insert, update and delete on it through the query
 * builders and helpers inherited from the Dao base class. Read methods select all nine columns,
 * bind their arguments as strings and turn each result row into a Vehicle with
 * VehicleMapper.MAPPER. Write methods build their ContentValues with VehicleMapper's builder.
 * Results come back as Observables. The column names and NOT NULL rules here must stay in step
 * with the constants in Vehicle and the keys the mapper reads.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;

import timber.log.Timber;

/**
 * Data access object for vehicle data.
 */
public class VehicleDao extends Dao {

    /**
     * Prefix put in front of each log message from this class so database entries can be told
     * apart in the log.
     */
    String tag = "(DB) ";


    @Override
    public void createTable(SQLiteDatabase sqLiteDatabase) {
        // Seven of the nine columns are NOT NULL and only name may be absent, so SQLite rejects an
        // insert or update with a null hub, make, model, year, user or password. AUTOINCREMENT
        // keeps SQLite from reusing the id of a deleted row.
        CREATE_TABLE(Vehicle.TABLE_NAME,
                Vehicle.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                Vehicle.COLUMN_HUB + " TEXT NOT NULL",
                Vehicle.COLUMN_MAKE + " TEXT NOT NULL",
                Vehicle.COLUMN_MODEL + " TEXT NOT NULL",
                Vehicle.COLUMN_YEAR + " TEXT NOT NULL",
                Vehicle.COLUMN_NAME + " TEXT",
                Vehicle.COLUMN_DATE + " INTEGER NOT NULL",
                Vehicle.COLUMN_USER + " TEXT NOT NULL",
                Vehicle.COLUMN_PASSWORD + " TEXT NOT NULL")
                .execute(sqLiteDatabase);

        Timber.d(tag+"createTable - created table: "+Vehicle.TABLE_NAME);
    }

    /**
     * Only logs the version change and leaves the table as it is, so a changed column list would
     * not reach an existing database through this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        Timber.d(tag + "onUpgrade - old version: "+oldVersion + " new version: "+newVersion);
    }

    /** get the vehicle defined by the hub beacon UUID.*/
    public Observable<Vehicle> getVehicleByHub(String beaconUUid) {

        // mapToOne gives the caller a single Vehicle rather than a list. The hub column has no
        // unique constraint, so the schema itself does not stop several rows from sharing one hub.
        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE, Vehicle.COLUMN_MODEL,
                Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME, Vehicle.COLUMN_DATE,
                Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME).WHERE(Vehicle.COLUMN_HUB + " = ? ")
        ).args(beaconUUid)
                .run()
                .mapToOne(VehicleMapper.MAPPER);

    }

    /** get a vehicle defined by the DB row ID*/
    public Observable<Vehicle> getVehicleById(long id) {
        // The id is bound as text. Because the id column has integer affinity, SQLite converts
        // "42" before comparing, so it still matches row 42.
        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
                .WHERE(Vehicle.COLUMN_ID + " = ? ")

        ).args(Long.toString(id))
                .run()
                .mapToOne(VehicleMapper.MAPPER);
    }
    /**
     * Has no WHERE or ORDER BY, so every row comes back in whatever order SQLite scans the table.
     */
    public Observable<List<Vehicle>> getAllVehicles() {

        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
        ).run()
                .mapToList(VehicleMapper.MAPPER);

    }

    /** Return all the vehicle makes, grouped */
    public Observable<List<Vehicle>> getVehicles() {

        // GROUP BY make collapses the rows to one per make, and SQLite takes the other columns
        // from one of that make's rows. For example, two Ford rows and one Kia row give two
        // Vehicles.
        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
                .GROUP_BY(Vehicle.COLUMN_MAKE)
        ).run()
        .mapToList(VehicleMapper.MAPPER);

    }
    /**
     * Applies the same grouping one level down: it keeps one make and returns one row per distinct
     * model of it.
     */
    public Observable<List<Vehicle>> getVehiclesByMake(String make) {

        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
                .WHERE(Vehicle.COLUMN_MAKE + " = ? ")
                .GROUP_BY(Vehicle.COLUMN_MODEL)
        ).args(make)
        .run()
        .mapToList(VehicleMapper.MAPPER);

    }

    /**
     * Returns one row per distinct year among the rows that match both make and model.
     */
    public Observable<List<Vehicle>> getVehiclesByMakeModel(String make, String model) {

        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
                .WHERE(Vehicle.COLUMN_MAKE + " = ? AND " + Vehicle.COLUMN_MODEL + " = ? ")
                .GROUP_BY(Vehicle.COLUMN_YEAR)
        ).args(make,model)
        .run()
        .mapToList(VehicleMapper.MAPPER);

    }


    /**
     * Because year is both filtered on and grouped on, the list holds at most one Vehicle however
     * many rows match.
     */
    public Observable<List<Vehicle>> getVehiclesByMakeModelYear(String make, String model, String year) {

        return query(SELECT(Vehicle.COLUMN_ID, Vehicle.COLUMN_HUB, Vehicle.COLUMN_MAKE,
                Vehicle.COLUMN_MODEL, Vehicle.COLUMN_YEAR, Vehicle.COLUMN_NAME,
                Vehicle.COLUMN_DATE, Vehicle.COLUMN_USER, Vehicle.COLUMN_PASSWORD)
                .FROM(Vehicle.TABLE_NAME)
                .WHERE(Vehicle.COLUMN_MAKE + " = ? " + "AND " + Vehicle.COLUMN_MODEL + " = ?  " +
                        "AND " + Vehicle.COLUMN_YEAR + " = ? ")
                .GROUP_BY(Vehicle.COLUMN_YEAR)
        ).args(make,model,year)
        .run()
        .mapToList(VehicleMapper.MAPPER);

    }

    public Observable<Long> addVehicle(String hubBeaconUuid, String make, String model, String year, String name, long date, String user, String password) {

        // The id column is never put, so SQLite assigns the next id. CONFLICT_REPLACE tells SQLite
        // to remove a row that clashes on a uniqueness constraint and insert this one in its
        // place.
        ContentValues vehicleData = VehicleMapper.contentValues()
                .hub(hubBeaconUuid)
                .make(make)
                .model(model)
                .year(year)
                .name(name)
                .date(date)
                .user(user)
                .password(password)
                .build();

        Timber.d(tag+"inserting row for hub "+hubBeaconUuid+": "+year +" "+make+" "+model);
        return insert(Vehicle.TABLE_NAME, vehicleData, SQLiteDatabase.CONFLICT_REPLACE);
    }


    public Observable<Integer> updateVehicle( Vehicle vehicle) {

        // All eight data columns are rewritten from the Vehicle, not just the changed ones, so the
        // object passed in must carry every current value; a null in a NOT NULL column makes the
        // update fail.
        ContentValues vehicleData = VehicleMapper.contentValues()
                .hub(vehicle.getHubBeaconUuid())
                .make(vehicle.getMake())
                .model(vehicle.getModel())
                .year(vehicle.getYear())
                .name(vehicle.getName())
                .date(vehicle.getDate())
                .user(vehicle.getUser())
                .password(vehicle.getPassword())
                .build();

        Timber.d(tag+"updating row with key "+vehicle.getId()+", new name: "+vehicle.getName());

        // Matches on the primary key, so at most one row changes. A Vehicle made with the
        // field-by-field constructor keeps id 0, which no AUTOINCREMENT row has, so updating it
        // changes nothing.
        return update(Vehicle.TABLE_NAME, vehicleData, Vehicle.COLUMN_ID + " = ? ", new String[] {String.valueOf(vehicle.getId())} );
    }


    public Observable<Integer> deleteVehicle(final Vehicle vehicle) {
        Timber.d(tag+"deleting row with key "+vehicle.getId());
        // Deletes by id alone and ignores the other fields, so a copy made with the copy
        // constructor deletes the same row.
        return delete(Vehicle.TABLE_NAME, Vehicle.COLUMN_ID + " = ? ", Long.toString(vehicle.getId()));
    }

}
