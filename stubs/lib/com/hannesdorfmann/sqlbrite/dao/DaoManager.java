// Stand-in for com.hannesdorfmann.sqlbrite.dao.DaoManager (sqlbrite-dao, not served by any
// registry): opens one SQLite database through SQLiteOpenHelper and com.squareup.sqlbrite and
// lets each added Dao create and upgrade its table.
package com.hannesdorfmann.sqlbrite.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.ArrayList;
import java.util.List;

import rx.schedulers.Schedulers;

/**
 * The database file is opened lazily, on the first statement a Dao runs. Query results are
 * delivered on the io scheduler.
 */
public class DaoManager {

    private final BriteDatabase db;

    private DaoManager(Context context, String name, int version, final List<Dao> daos) {
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                for (Dao dao : daos) {
                    dao.createTable(database);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                for (Dao dao : daos) {
                    dao.onUpgrade(database, oldVersion, newVersion);
                }
            }
        };
        db = SqlBrite.create().wrapDatabaseHelper(helper, Schedulers.io());
        for (Dao dao : daos) {
            dao.setDatabase(db);
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<Dao> daos = new ArrayList<>();
        private String name;
        private int version = 1;

        Builder(Context context) {
            this.context = context;
        }

        public Builder databaseName(String name) {
            this.name = name;
            return this;
        }

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        public Builder add(Dao dao) {
            daos.add(dao);
            return this;
        }

        public DaoManager build() {
            if (name == null) {
                throw new IllegalStateException("databaseName is required");
            }
            return new DaoManager(context, name, version, daos);
        }
    }
}
