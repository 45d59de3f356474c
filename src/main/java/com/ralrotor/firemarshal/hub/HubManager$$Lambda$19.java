/*
 * Action1 for errors: it passes one captured PublishSubject together with each Throwable to the
 * static HubManager._lambda$connectToHubWiFi$19. Every call receives the same subject.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

final class HubManager$$Lambda$19 implements Action1 {
    private final PublishSubject arg$1;

    private HubManager$$Lambda$19(PublishSubject publishSubject) {
        this.arg$1 = publishSubject;
    }

    public static Action1 lambdaFactory$(PublishSubject publishSubject) {
        return new HubManager$$Lambda$19(publishSubject);
    }

    @Override
    public void call(Object value) {
        HubManager._lambda$connectToHubWiFi$19(this.arg$1, (Throwable) value);
    }
}
