/*
 * Stores app log entries in a separate AppLog table and exposes them as RxJava streams through the
 * sqlbrite Dao base class. Writes build ContentValues through AppLogMapper and stamp the current
 * time, and reads map each cursor row back through AppLogMapper.MAPPER. The column names in
 * CREATE_TABLE must match those used by the mapper.
 */
package com.ralrotor.app.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;

import timber.log.Timber;

/**
 * Dao (Data Access Object) class for the app log table.
 */
public class AppLogDao extends Dao {

    private static final String ALL = "*";

    @Override
    public void createTable(SQLiteDatabase database) {
        // id is filled by AUTOINCREMENT, so inserts leave it out, and time is NOT NULL, which
        // insertAppLog always supplies.
        CREATE_TABLE("AppLog",
            "id INTEGER PRIMARY KEY AUTOINCREMENT",
            "time INTEGER NOT NULL",
            "title TEXT",
            "description TEXT",
            "fileName TEXT"
        ).execute(database);
        Timber.d("createTable - created table: AppLog");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Insert app log into database app log table.
     */
    public Observable<Long> insertAppLog(String title, String description, String fileName) {

        // The time is taken here at insert, so the caller cannot set it.
        ContentValues values = AppLogMapper.contentValues()
                .title(title)
                .description(description)
                .fileName(fileName)
                .time(System.currentTimeMillis())
                .build();

        return insert("AppLog", values);
    }

    /**
     * Get observable stream on all logs in table.
     */
    public Observable<List<AppLog>> getAllAppLogs() {
        // The query sorts on time, descending, so the newest entry comes first in each list the
        // mapper builds.
        return query(SELECT(ALL).FROM("AppLog").ORDER_BY("time DESC"))
                .run()
                .mapToList(AppLogMapper.MAPPER);
    }

    /**
     * Remove item from log.
     */
    public void removeItem(long id) {
        // The delete is subscribed to here and its result is dropped, so callers get no count of
        // removed rows.
        delete("AppLog", "id=?", String.valueOf(id)).subscribe();
    }
}
