// Stand-in for com.google.android.gms.gcm.TaskParams (play-services-gcm, not served by any
// registry): what GcmTaskService.onRunTask is told about the task being run.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
