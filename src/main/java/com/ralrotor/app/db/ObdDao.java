/*
 * Looks up the location values stored in the obd table for one model. getLocationByModelId binds
 * the model id into its query, and locationMapper turns each returned row into a Long, with the
 * whole list emitted on the returned Observable; the lifecycle hooks only log.
 */
package com.ralrotor.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class ObdDao extends Dao {

  String tag = "(DB) ";

  @Override
  public void createTable(SQLiteDatabase database) {
    Timber.d(tag + "createTable - table obd should already exist");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Timber.d(tag + "onUpgrade - table obd old version: " + oldVersion + " new version: " + newVersion);
  }

  public static final Func1<Cursor, Long> locationMapper = new Func1<Cursor, Long>() {
    @Override
    public Long call(Cursor cursor) {
      int locationIndex = cursor.getColumnIndexOrThrow(Obd.COLUMN_LOCATION);
      Long location = 0L;
      if (locationIndex >= 0) {
        location = cursor.getLong(locationIndex);
      }
      return location;
    }
  };
  public Observable<List<Long>> getLocationByModelId(String modelId) {
    // Grouping on location gives each location value once, even when several obd rows of that
    // model share it.
    return query(SELECT("obd.location")
            .FROM(Obd.TABLE_NAME)
            .WHERE("obd.model_id = ? ")
            .GROUP_BY("obd.location"))
            .args(modelId)
            .run()
            .mapToList(locationMapper);
  }
}
