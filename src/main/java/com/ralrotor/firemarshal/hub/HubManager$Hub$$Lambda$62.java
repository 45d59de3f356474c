/*
 * Captures a HubManager.Hub together with a File, an int, a String and a boolean as an RxJava
 * Func1. Each emitted HubClientManager.PigeonConnectionInfo is passed with those four values to
 * the Hub's _lambda$null$26.
 */
package com.ralrotor.firemarshal.hub;

import java.io.File;
import java.lang.invoke.LambdaForm$Hidden;

import rx.functions.Func1;

final class HubManager$Hub$$Lambda$62 implements Func1 {
    private final HubManager.Hub arg$1;
    private final File arg$2;
    private final int arg$3;
    private final String arg$4;
    private final boolean arg$5;

    /**
     * The constructor keeps primitives by value, so the int and boolean seen by each call are the
     * ones given at construction.
     */
    private HubManager$Hub$$Lambda$62(HubManager.Hub hub, File file, int number, String text, boolean flag) {
        this.arg$1 = hub;
        this.arg$2 = file;
        this.arg$3 = number;
        this.arg$4 = text;
        this.arg$5 = flag;
    }

    public static Func1 lambdaFactory$(HubManager.Hub hub, File file, int number, String text, boolean flag) {
        return new HubManager$Hub$$Lambda$62(hub, file, number, text, flag);
    }

    @Override
    @LambdaForm$Hidden
    public Object call(Object input) {
        // Argument order is file, number, text, flag, then the connection info; it must match the
        // target method's parameters.
        return this.arg$1._lambda$null$26(this.arg$2, this.arg$3, this.arg$4, this.arg$5, (HubClientManager.PigeonConnectionInfo) input);
    }
}
