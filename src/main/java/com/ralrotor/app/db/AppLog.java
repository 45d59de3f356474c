package com.ralrotor.app.db;

/**
 * One row of the AppLog table: a log upload waiting to be sent. AppLogMapper fills the fields
 * directly; fileName holds the comma-separated paths written by AppLogUploadManager.
 */
public class AppLog {
    long id;
    long time;
    String title;
    String description;
    String fileName;

    public long getId() {
        return id;
    }

    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFileName() {
        return fileName;
    }
}
