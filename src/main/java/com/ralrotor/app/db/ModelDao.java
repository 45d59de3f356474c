/*
 * Answers lookups on the model table, often joined to make, for model names, years, whole Model
 * rows and a make-model-year summary. Each method builds a SELECT with the sqlbrite Dao builder,
 * binds its ? placeholders from the arguments in order, runs it and maps every cursor row through
 * one of the static Func1 mappers into a list on the returned Observable. The mappers read columns
 * by name, so each query must select the columns its mapper asks for. The lifecycle hooks only log
 * and change no schema.
 */
package com.ralrotor.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.hannesdorfmann.sqlbrite.dao.Dao;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;

import timber.log.Timber;

public class ModelDao extends Dao {

  /**
   * Prefix for the log lines of the two lifecycle hooks.
   */
  String tag = "(DB) ";

  @Override
  public void createTable(SQLiteDatabase database) {
    Timber.d(tag + "createTable - table model should already exist");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Timber.d(tag + "onUpgrade - table model old version: " + oldVersion + " new version: " + newVersion);
  }

  public static final Func1<Cursor, String> nameMapper = new Func1<Cursor, String>() {
    @Override
    public String call(Cursor cursor) {
      int nameIndex = cursor.getColumnIndexOrThrow(Model.COLUMN_NAME);
      String name = new String();;
      if (nameIndex >= 0) {
        name = cursor.getString(nameIndex);
      }
      return name;
    }
  };

  /**
   * Grouping on name returns each model name once even when it has several rows.
   */
  public Observable<List<String>> getModelNames() {
    return query(SELECT(Model.COLUMN_NAME)
            .FROM(Model.TABLE_NAME)
            .GROUP_BY(Model.COLUMN_NAME))
            .run()
            .mapToList(nameMapper);
  }

  public Observable<List<String>> getModelNamesByMake(long make_id) {
    // Bound arguments are strings, so make_id goes through Long.toString, e.g. 7 becomes "7".
    return query(SELECT(Model.COLUMN_NAME)
            .FROM(Model.TABLE_NAME)
            .WHERE(Model.COLUMN_MAKE_ID + " = ? ")
            .GROUP_BY(Model.COLUMN_NAME))
            .args(Long.toString(make_id))
            .run()
            .mapToList(nameMapper);
  }

  public static final Func1<Cursor, Long> yearMapper = new Func1<Cursor, Long>() {
    @Override
    public Long call(Cursor cursor) {
      int yearIndex = cursor.getColumnIndexOrThrow(Model.COLUMN_YEAR);
      // The year is read as text and parsed by new Long(String), which throws
      // NumberFormatException when the text is null or not a whole number; e.g. "2010" gives 2010.
      Long year = new Long(0);;
      if (yearIndex >= 0) {
        year = new Long(cursor.getString(yearIndex));
      }
      return year;
    }
  };

  public Observable<List<Long>> getModelYears() {
    return query(SELECT(Model.COLUMN_YEAR)
            .FROM(Model.TABLE_NAME)
            .GROUP_BY(Model.COLUMN_YEAR))
            .run()
            .mapToList(yearMapper);
  }

  public Observable<List<Long>> getModelYearsByMakeModel(long make_id, String name) {
    // Placeholders bind in order: make_id first, then the model name.
    return query(SELECT(Model.COLUMN_YEAR)
            .FROM(Model.TABLE_NAME)
            .WHERE(Model.COLUMN_MAKE_ID + " = ? " + "AND " + Model.COLUMN_NAME + " = ? ")
            .GROUP_BY(Model.COLUMN_YEAR))
            .args(Long.toString(make_id), name)
            .run()
            .mapToList(yearMapper);
  }

  public Observable<List<String>> getModelByMake(String makeName) {
    // Only models with a year after 1995 are listed, e.g. a name whose rows all date from 1995 or
    // earlier is left out.
    return query(SELECT("model.name")
            .FROM(Model.TABLE_NAME)
            .INNER_JOIN("make")
            .ON("model.make_id = make.make_id")
            .WHERE("make.name = ? AND year > 1995")
            .GROUP_BY("model.name"))
            .args(makeName)
            .run()
            .mapToList(nameMapper);
  }

  public Observable<List<String>> getModelByMakeYear(String makeName, String makeYear) {
    return query(SELECT("model.name")
            .FROM(Model.TABLE_NAME)
            .INNER_JOIN("make")
            .ON("model.make_id = make.make_id")
            .WHERE("make.name = ? AND model.year = ? ")
            .GROUP_BY("model.name"))
            .args(makeName,makeYear)
            .run()
            .mapToList(nameMapper);
  }

  /**
   * Shares the 1995 cutoff with getModelByMake, so a year such as 1994 never appears here even
   * when such rows exist.
   */
  public Observable<List<Long>> getYearByMakeModel(String makeName, String modelName) {
    return query(SELECT("model.year")
            .FROM(Model.TABLE_NAME)
            .INNER_JOIN("make")
            .ON("model.make_id = make.make_id")
            .WHERE("make.name = ? AND model.name = ? AND year > 1995")
            .GROUP_BY("model.year"))
            .args(makeName, modelName)
            .run()
            .mapToList(yearMapper);
  }

  /**
   * Unlike getYearByMakeModel, no year cutoff is applied, so every year of the make is returned.
   */
  public Observable<List<Long>> getYearByMake(String makeName) {
    return query(SELECT("model.year")
            .FROM(Model.TABLE_NAME)
            .INNER_JOIN("make")
            .ON("model.make_id = make.make_id")
            .WHERE("make.name = ? ")
            .GROUP_BY("model.year"))
            .args(makeName)
            .run()
            .mapToList(yearMapper);
  }

  public static final Func1<Cursor, MakeModelYear> makeModelYearMapper = new Func1<Cursor, MakeModelYear>() {
    @Override
    public MakeModelYear call(Cursor cursor) {
      int makeNameIndex    = cursor.getColumnIndexOrThrow("make_name");
      int modelNameIndex    = cursor.getColumnIndexOrThrow("model_name");
      int yearIndex    = cursor.getColumnIndexOrThrow("model.year");

      MakeModelYear modelYear = new MakeModelYear();

      if (makeNameIndex   >= 0) { modelYear.setMake(cursor.getString(makeNameIndex)); }
      if (modelNameIndex  >= 0) { modelYear.setModel(cursor.getString(modelNameIndex)); }
      if (yearIndex  >= 0) { modelYear.setYear(cursor.getLong(yearIndex)); }

      return modelYear;
    }
  };
  public Observable<List<MakeModelYear>> getMakeModelById(long id) {
    // Grouping by make name yields one row per make name among the model rows matching the given
    // id.
    return query(SELECT("make.name as make_name", "model.name as model_name", "model.year")
            .FROM("make")
            .INNER_JOIN(Model.TABLE_NAME)
            .ON("make.make_id = model.make_id")
            .WHERE("model.model_id = ? ")
            .GROUP_BY("make.name"))
            .args(Long.toString(id))
            .run()
            .mapToList(makeModelYearMapper);
  }

  /**
   * No GROUP_BY here, so every matching row becomes its own Model, and several rows with the same
   * make, name and year all appear.
   */
  public Observable<List<Model>> getItemByMakeModelYear(String makeName, String modelName, String modelYear) {
    return query(SELECT("model.model_id", "model.bits", "model.year", "model.make_id", "model.name", "model.trim", "model.image")
            .FROM(Model.TABLE_NAME)
            .INNER_JOIN("make")
            .ON("model.make_id = make.make_id")
            .WHERE("make.name = ? AND model.name = ? AND model.year = ? " ))
            .args(makeName, modelName, modelYear)
            .run()
            .mapToList(ModelMapper.MAPPER);
  }
}
