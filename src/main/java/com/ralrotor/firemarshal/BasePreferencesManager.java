/*
 * Stores typed preference values under keys made by appending an id to a base key, and moves
 * values that are still under the bare base key onto such keys. hubKeyedPreferences, the list of
 * base keys to move, is not set in this class; until it is, migratePreferences only logs and
 * returns. A single editor, taken from the preferences at construction, serves every write, and
 * each write is applied right away.
 */
package com.ralrotor.firemarshal;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import timber.log.Timber;

public abstract class BasePreferencesManager {

    protected SharedPreferences sharedPrefs;
    protected SharedPreferences.Editor editor;

    // List of strings (hub preference keys) to be migrated.
    protected List<String> hubKeyedPreferences;


    public BasePreferencesManager(@NonNull SharedPreferences sharedPrefs) {
        this.sharedPrefs = sharedPrefs;
        this.editor = sharedPrefs.edit();
    }


    /**
     * For each base key, a value stored under the bare key is copied to key plus uuid with its own
     * type, and the bare key is then removed. For example, base key "sound" with uuid "7" moves a
     * boolean from "sound" to "sound7".
     */
    public void migratePreferences(String uuid) {

        if (sharedPrefs == null || editor == null || hubKeyedPreferences == null) {
            Timber.d("preference manager was not initialized properly, cannot perform migration");
            return;
        }

        // The stored value's runtime type chooses the put method, so the migrated entry keeps its
        // original type.
        Map<String, ?> prefsMap = sharedPrefs.getAll();
        for (String preference : hubKeyedPreferences) {
            Object object;

            // A keyed value that already exists wins, and in that case the bare value is left in
            // place.
            if (prefsMap.containsKey(preference + uuid)) {
                Timber.d("preference %s was already migrated to keyed preference %s",
                        preference, preference + uuid);
            } else if (prefsMap.containsKey(preference)) {
                object = prefsMap.get(preference);
                if (object instanceof Boolean) {
                    putSpecificBoolean(preference, uuid, (Boolean) object);
                    // The bare key is removed only after the keyed copy has been written; each
                    // step is its own apply call.
                    editor.remove(preference).apply();
                    Timber.d("migrated boolean value %s to keyed preference %s",
                            object, preference + uuid);
                } else if (object instanceof Integer) {
                    putSpecificInt(preference, uuid, (Integer) object);
                    editor.remove(preference).apply();
                    Timber.d("migrated integer value %s to keyed preference %s",
                            object, preference + uuid);
                } else if (object instanceof Long) {
                    putSpecificLong(preference, uuid, (Long) object);
                    editor.remove(preference).apply();
                    Timber.d("migrated long value %s to keyed preference %s",
                            object, preference + uuid);
                } else if (object instanceof Float) {
                    putSpecificFloat(preference, uuid, (Float) object);
                    editor.remove(preference).apply();
                    Timber.d("migrated float value %s to keyed preference %s",
                            object, preference + uuid);
                } else if (object instanceof String) {
                    putSpecificString(preference, uuid, (String) object);
                    editor.remove(preference).apply();
                    Timber.d("migrated string value %s to keyed preference %s",
                            object, preference + uuid);
                } else {
                    // Any other type, such as a string set, is neither copied nor removed.
                    Timber.d("unable to migrate value to keyed preference %s, couldn't determine " +
                            "type for value %s", preference + uuid, object);
                }

            } else {
                Timber.d("preference %s has no value to migrate", preference);
            }

        }
    }


    /**
     * Reads key plus uuid and returns the default when that entry is absent. The boxed default is
     * unboxed, so a null default throws NullPointerException, and a stored value of another type
     * makes the platform call throw ClassCastException.
     */
    public Boolean getSpecificBoolean(String key, String uuid, Boolean defaultValue) {
        return sharedPrefs.getBoolean(key + uuid, defaultValue);
    }

    public Integer getSpecificInt(String key, String uuid, Integer defaultValue) {
        return sharedPrefs.getInt(key + uuid, defaultValue);
    }

    public Long getSpecificLong(String key, String uuid, Long defaultValue) {
        return sharedPrefs.getLong(key + uuid, defaultValue);
    }

    public Float getSpecificFloat(String key, String uuid, Float defaultValue) {
        return sharedPrefs.getFloat(key + uuid, defaultValue);
    }

    public String getSpecificString(String key, String uuid, String defaultValue) {
        return sharedPrefs.getString(key + uuid, defaultValue);
    }


    /**
     * A null boxed value throws NullPointerException when it is unboxed for the platform call.
     */
    public void putSpecificBoolean(String key, String uuid, Boolean value) {
        editor.putBoolean(key + uuid, value).apply();
    }

    public void putSpecificInt(String key, String uuid, Integer value) {
        editor.putInt(key + uuid, value).apply();
    }

    public void putSpecificLong(String key, String uuid, Long value) {
        editor.putLong(key + uuid, value).apply();
    }

    public void putSpecificFloat(String key, String uuid, Float value) {
        editor.putFloat(key + uuid, value).apply();
    }

    public void putSpecificString(String key, String uuid, String value) {
        editor.putString(key + uuid, value).apply();
    }

    public void removeSpecificKey(String key, String uuid) {
        editor.remove(key + uuid).apply();
    }

}
