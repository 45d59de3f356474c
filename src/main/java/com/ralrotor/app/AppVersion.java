/*
 * Holds the app's build version data, which Gson reads from the bundled asset app_version.json.
 * getSharedInstance loads the asset on its first call and caches the result in a static field, so
 * every later caller gets the same object. If the asset cannot be opened, the loader returns null
 * and the cache stays empty, so the next call tries the asset again. getBranchVersion and toString
 * turn the fields into text for display and logging.
 */
package com.ralrotor.app;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;

import timber.log.Timber;

public class AppVersion implements java.io.Serializable {


    /**
     * Gson fills these fields by reflection and matches JSON keys to field names, so renaming a
     * field changes which key it reads.
     */
    private String branch;
    private int number;
    private int minFwNumber;
    private int major;
    private int minor;
    private int patch;
    private String commit;
    private boolean dirty;

    public AppVersion(String branch, int number, int minFwNumber, int major, int minor, int patch, String commit, boolean dirty) {
        this.branch = branch;
        this.number = number;
        this.minFwNumber = minFwNumber;
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.commit = commit;
        this.dirty = dirty;
    }

    private static AppVersion instance = null;

    /**
     * Returns null while loading keeps failing, so callers must handle null on every call, not
     * only the first.
     */
    public static AppVersion getSharedInstance(Context context) {
        if (instance == null) {
            instance = loadFromJson(context, "app_version.json");
        }
        return instance;
    }

    @Nullable
    private static AppVersion loadFromJson(Context context, String jsonFileName) {
        AppVersion appVersion = null;
        // Try-with-resources closes the reader and the asset stream underneath it, whether or not
        // parsing succeeds.
        try (Reader reader = new InputStreamReader(context.getAssets().open(jsonFileName))) {
            Gson gson = new GsonBuilder().create();
            // An empty asset makes fromJson return null. Malformed JSON throws Gson's unchecked
            // JsonSyntaxException, which the IOException catch does not handle, so it reaches the
            // caller.
            appVersion = gson.fromJson(reader, AppVersion.class);
        } catch (IOException e) {
            Timber.e(e, "Exception loading  " + jsonFileName);
        }
        return appVersion;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getMinFwNumber() {
        return minFwNumber;
    }

    public void setMinFwNumber(int minFwNumber) {
        this.minFwNumber = minFwNumber;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getPatch() {
        return patch;
    }

    public void setPatch(int patch) {
        this.patch = patch;
    }

    public String getCommit() {
        return commit;
    }

    public void setCommit(String commit) {
        this.commit = commit;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Joins branch and number with a dot; for example, branch "release" with number 218 gives
     * "release.218".
     */
    public String getBranchVersion() {
        return branch + "." + number;
    }

    /**
     * Leaves out major, minor and patch, so two versions that differ only in those fields print
     * the same.
     */
    @Override
    public String toString() {
        return "AppVersion{" +
                "branch='" + branch + '\'' +
                ", number=" + number +
                ", minFwNumber=" + minFwNumber +
                ", commit='" + commit + '\'' +
                ", dirty=" + dirty +
                '}';
    }
}
