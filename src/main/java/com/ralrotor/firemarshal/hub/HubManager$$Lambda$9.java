/*
 * Error callback that passes each Throwable, together with a PublishSubject captured at creation,
 * to the static HubManager._lambda$connectToHubWifi$10.
 */
package com.ralrotor.firemarshal.hub;

import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

final class HubManager$$Lambda$9 implements Action1 {
    /**
     * Holds a reference to the PublishSubject given to the factory, not a copy of it, so the
     * handler works on that same subject.
     */
    private final PublishSubject arg$1;

    private HubManager$$Lambda$9(PublishSubject publishSubject) {
        this.arg$1 = publishSubject;
    }

    public static Action1 lambdaFactory$(PublishSubject publishSubject) {
        return new HubManager$$Lambda$9(publishSubject);
    }

    @Override
    @LambdaForm$Hidden
    public void call(Object obj) {
        HubManager._lambda$connectToHubWifi$10(this.arg$1, (Throwable) obj);
    }
}
