// Stand-in for com.flurry.android.FlurryEventRecordStatus (Flurry Analytics; the served releases
// lack FlurryAgent members the app calls): the outcome of logging one event.
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
