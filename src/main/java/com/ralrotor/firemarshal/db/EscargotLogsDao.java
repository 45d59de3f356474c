/*
 * Stores log entries in the EscargotLogs table through the sqlbrite-dao base class.
 * DatabaseManager registers one shared instance with its DaoManager, which calls createTable and
 * onUpgrade. addEscargotLogs writes a row built with EscargotLogsMapper's builder.
 * getAllEscargotLogs reads rows back through EscargotLogsMapper.MAPPER, and deleteLogs removes
 * rows by id.
 */
package com.ralrotor.firemarshal.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

import timber.log.Timber;

/**
 * DAO class to hold public methods for EscargotLogsDao table
 * <p/>
 */
public class EscargotLogsDao extends Dao {

    /**
     * Prefix for most log lines here; deleteLogs logs without it.
     */
    String tag = "(DB) ";

    @Override
    public void createTable(SQLiteDatabase db) {
        // SQLite assigns id through AUTOINCREMENT; the other four columns are NOT NULL, so each
        // insert must supply all of them.
        CREATE_TABLE(EscargotLogs.TABLE_NAME,
                // id
                EscargotLogs.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
                // timestamp
                EscargotLogs.COLUMN_TIMESTAMP + " INTEGER NOT NULL",
                // priority
                EscargotLogs.COLUMN_PRIORITY + " INTEGER NOT NULL",
                // message
                EscargotLogs.COLUMN_MESSAGE + " TEXT NOT NULL",
                // data_blob
                EscargotLogs.COLUMN_DATABLOB + " TEXT NOT NULL"
        ).execute(db);
        Timber.d(tag+"createTable - created table: "+EscargotLogs.TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is the same in every database version, so an upgrade only logs the version
        // pair.
        Timber.d(tag+"onUpgrade - old version: "+oldVersion+" new version: "+newVersion);

    }


    public Observable<List<EscargotLogs>> getAllEscargotLogs() {
        // Selects exactly the five columns the mapper looks up by name and emits every row as one
        // list.
        return query(SELECT(EscargotLogs.COLUMN_ID, EscargotLogs.COLUMN_TIMESTAMP, EscargotLogs.COLUMN_PRIORITY,
                EscargotLogs.COLUMN_MESSAGE, EscargotLogs.COLUMN_DATABLOB)
                .FROM(EscargotLogs.TABLE_NAME))
                .run()
                .mapToList(EscargotLogsMapper.MAPPER);
    }

    public Observable<Long> addEscargotLogs(long timestamp, int priority,
                                           String message, String dataBlob) {
        ContentValues contentValues =
                EscargotLogsMapper.contentValues()
                        .timestamp(timestamp)
                        .priority(priority)
                        .message(message)
                        .dataBlob(dataBlob)
                        .build();
        Timber.d(tag+"inserting row with key "+timestamp+"  "+priority+" "+message+" "+dataBlob);
        // The values carry no id, so AUTOINCREMENT gives the row a new one, which the Observable
        // emits.
        return insert(EscargotLogs.TABLE_NAME, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteLogs(ArrayList<Integer> rowIDs) {
        // Example: a list [3, 7, 12] prints as "[3, 7, 12]", the substring drops the brackets, and
        // the clause becomes "id IN ( 3, 7, 12)".
        String IDs = rowIDs.toString();

        Timber.d("Deleting escargot logs with IDs: "+rowIDs.toString());
        // strip the surrounding brackets of the list's string form
        IDs = IDs.substring(1,IDs.length()-1);

        // The delete is subscribed here, so the caller gets no result; the count of removed rows
        // only goes to the log.
        delete(EscargotLogs.TABLE_NAME, EscargotLogs.COLUMN_ID+" IN ( "+IDs+")")
                .subscribe(deleted -> Timber.d("Successfully deleted db row %s", deleted),
                        throwable -> Timber.e(throwable, "Failed to delete db row"));


    }
}
