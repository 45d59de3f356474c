/*
 * Holds Rx schedulers backed by executors: one shared fixed pool and a factory for single-thread
 * schedulers.
 */
package com.ralrotor.firemarshal.rx;

import java.util.concurrent.Executors;

import rx.Scheduler;

/**
 * Rx schedulers shared across the app.
 */

public class Schedulers {
    /**
     * The pool size is fixed at the processor count read once, at class load.
     */
    public static Scheduler background =
            rx.schedulers.Schedulers.from(Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()));

    public static Scheduler newSingleThreadScheduler() {
        return rx.schedulers.Schedulers.from(Executors.newSingleThreadExecutor());
    }
}
