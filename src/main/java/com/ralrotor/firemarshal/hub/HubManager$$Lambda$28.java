/*
 * Action1 for errors: it passes one captured PublishSubject along with each Throwable to the
 * static HubManager._lambda$discoverHubFromBleDevice$30. The same subject is used on every call.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

final class HubManager$$Lambda$28 implements Action1 {
    private final PublishSubject arg$1;

    private HubManager$$Lambda$28(PublishSubject publishSubject) {
        this.arg$1 = publishSubject;
    }

    public static Action1 lambdaFactory$(PublishSubject publishSubject) {
        return new HubManager$$Lambda$28(publishSubject);
    }

    @Override
    public void call(Object value) {
        HubManager._lambda$discoverHubFromBleDevice$30(this.arg$1, (Throwable) value);
    }
}
