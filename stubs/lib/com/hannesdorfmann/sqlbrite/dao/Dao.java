// Stand-in for com.hannesdorfmann.sqlbrite.dao.Dao (sqlbrite-dao, not served by any registry):
// the SQL helpers and reactive queries the app's DAOs call, handing on to com.squareup.sqlbrite.
package com.hannesdorfmann.sqlbrite.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.QueryObservable;

import java.util.LinkedHashSet;
import java.util.Set;

import rx.Observable;

/**
 * Base class of a table's data access object. DaoManager creates or upgrades the tables through
 * createTable / onUpgrade and then attaches the database that the queries run on. Queries re-emit
 * whenever one of their tables is written through a Dao of the same DaoManager.
 */
public abstract class Dao {

    private BriteDatabase db;

    public abstract void createTable(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void setDatabase(BriteDatabase db) {
        this.db = db;
    }

    private BriteDatabase db() {
        if (db == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " was not added to a built DaoManager");
        }
        return db;
    }

    protected Statement CREATE_TABLE(String table, String... columnDefinitions) {
        return new Statement("CREATE TABLE " + table + " (" + join(columnDefinitions) + ")");
    }

    protected AlterTable ALTER_TABLE(String table) {
        return new AlterTable(table);
    }

    protected Select SELECT(String... columns) {
        return new Select(columns);
    }

    protected Query query(Select select) {
        return new Query(select);
    }

    protected Observable<Long> insert(String table, ContentValues values) {
        return Observable.fromCallable(() -> db().insert(table, values));
    }

    protected Observable<Long> insert(String table, ContentValues values, int conflictAlgorithm) {
        return Observable.fromCallable(() -> db().insert(table, values, conflictAlgorithm));
    }

    protected Observable<Integer> update(String table, ContentValues values, String whereClause, String... whereArgs) {
        return Observable.fromCallable(() -> db().update(table, values, whereClause, whereArgs));
    }

    protected Observable<Integer> delete(String table, String whereClause, String... whereArgs) {
        return Observable.fromCallable(() -> db().delete(table, whereClause, whereArgs));
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(part);
        }
        return sb.toString();
    }

    /** A DDL statement run on the database handed to createTable / onUpgrade. */
    public static class Statement {
        private final String sql;

        Statement(String sql) {
            this.sql = sql;
        }

        public void execute(SQLiteDatabase database) {
            database.execSQL(sql);
        }

        @Override
        public String toString() {
            return sql;
        }
    }

    public static class AlterTable {
        private final String table;

        AlterTable(String table) {
            this.table = table;
        }

        public Statement ADD_COLUMN(String columnDefinition) {
            return new Statement("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition);
        }
    }

    /** SELECT statement built clause by clause, in the order the clauses are called. */
    public static class Select {
        private final StringBuilder sql = new StringBuilder("SELECT ");
        final Set<String> tables = new LinkedHashSet<>();

        Select(String... columns) {
            sql.append(join(columns));
        }

        private Select clause(String keyword, String text) {
            sql.append(' ').append(keyword).append(' ').append(text);
            return this;
        }

        public Select FROM(String table) {
            tables.add(table);
            return clause("FROM", table);
        }

        public Select INNER_JOIN(String table) {
            tables.add(table);
            return clause("INNER JOIN", table);
        }

        public Select ON(String condition) {
            return clause("ON", condition);
        }

        public Select WHERE(String condition) {
            return clause("WHERE", condition);
        }

        public Select GROUP_BY(String columns) {
            return clause("GROUP BY", columns);
        }

        public Select ORDER_BY(String order) {
            return clause("ORDER BY", order);
        }

        public Select LIMIT(String limit) {
            return clause("LIMIT", limit);
        }

        @Override
        public String toString() {
            return sql.toString();
        }
    }

    /** A query with its bound arguments; run() gives the observable of its results. */
    public class Query {
        private final Select select;
        private String[] args = new String[0];

        Query(Select select) {
            this.select = select;
        }

        public Query args(String... args) {
            this.args = args;
            return this;
        }

        public QueryObservable run() {
            return db().createQuery(select.tables, select.toString(), args);
        }
    }
}
