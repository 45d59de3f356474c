/*
 * Binds a HubManager and one string to _lambda$notifyFoundPrimaryHub$40 as an RxJava Action1.
 */
package com.ralrotor.firemarshal.hub;

import rx.functions.Action1;

final class HubManager$$Lambda$38 implements Action1 {
    private final HubManager arg$1;
    private final String arg$2;

    private HubManager$$Lambda$38(HubManager hubManager, String text) {
        this.arg$1 = hubManager;
        this.arg$2 = text;
    }

    public static Action1 lambdaFactory$(HubManager hubManager, String text) {
        return new HubManager$$Lambda$38(hubManager, text);
    }

    @Override
    public void call(Object value) {
        // Every HubManager.Hub arrives paired with the same captured text, which is passed first.
        this.arg$1._lambda$notifyFoundPrimaryHub$40(this.arg$2, (HubManager.Hub) value);
    }
}
