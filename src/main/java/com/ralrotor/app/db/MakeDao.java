/*
 * Reads the make table through the sqlbrite Dao query builder and turns each result row into a
 * Make, a single name or image string, or a MakeNameImage. Every query method builds its SELECT,
 * runs it and passes the cursor rows one by one to a static Func1 mapper, emitting the mapped rows
 * as one list on the returned Observable. The two Dao lifecycle hooks only log, so the make table
 * and its rows are expected to be in the database already.
 */
package com.ralrotor.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class MakeDao extends Dao {

    /**
     * Prefix for the log lines written by the two lifecycle hooks.
     */
    String tag = "(DB) ";

    @Override
    public void createTable(SQLiteDatabase database) {
        Timber.d(tag + "createTable - table make should already exist");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Timber.d(tag + "onUpgrade - table make old version: " + oldVersion + " new version: " + newVersion);
    }

    public Observable<List<Make>> getMakes() {
        // All three columns that MakeMapper.MAPPER reads are selected; leaving one out makes
        // getColumnIndexOrThrow in that mapper throw.
        return query(SELECT("make_id", "name", "image")
                .FROM("make"))
                .run()
                .mapToList(MakeMapper.MAPPER);
    }
    public static final Func1<Cursor, String> nameMapper = new Func1<Cursor, String>() {
        @Override
        public String call(Cursor cursor) {
            // getColumnIndexOrThrow throws when the row has no name column, so this mapper fits
            // only queries that select name.
            int nameIndex    = cursor.getColumnIndexOrThrow("name");

            String name = new String();;

            if (nameIndex >= 0){
                name = cursor.getString(nameIndex);
            }

            return name;
        }
    };

    public Observable<List<String>> getMakeNames() {

        // GROUP_BY on name collapses duplicate names, so each distinct name appears once in the
        // list.
        return query(SELECT("name")
                .FROM("make")
                .GROUP_BY("name"))
                .run()
                .mapToList(nameMapper);
    }

    public static final Func1<Cursor, String> imageMapper = new Func1<Cursor, String>() {
        @Override
        public String call(Cursor cursor) {
            int imageIndex    = cursor.getColumnIndexOrThrow("image");

            String image = new String();;

            if (imageIndex >= 0){
                image = cursor.getString(imageIndex);
            }

            return image;
        }
    };
    public Observable<List<String>> getMakeImages() {

        return query(SELECT("image")
                .FROM("make")
                .GROUP_BY("image"))
                .run()
                .mapToList(imageMapper);
    }

    public static final Func1<Cursor, MakeNameImage> makeNameImageMapper = new Func1<Cursor, MakeNameImage>() {
        @Override
        public MakeNameImage call(Cursor cursor) {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int imageIndex    = cursor.getColumnIndexOrThrow("image");

            MakeNameImage makenameimage = new MakeNameImage();

            if (nameIndex >= 0){
                makenameimage.setMake_name(cursor.getString(nameIndex));
            }

            if (imageIndex >= 0){
                makenameimage.setMake_image(cursor.getString(imageIndex));
            }

            return makenameimage;
        }
    };
    public Observable<List<MakeNameImage>> getMakeNamesImages() {

        // Grouping on the lowercased name merges names that differ only in case, e.g. Ford and
        // FORD give one entry, with name and image taken from one row of that group.
        return query(SELECT("LOWER(name) as LC_name","name","image")
                .FROM("make")
                .GROUP_BY("LC_name"))
                .run()
                .mapToList(makeNameImageMapper);
    }

}
