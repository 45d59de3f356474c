package com.ralrotor.firemarshal;

/*
Exception thrown when a behavior is not mocked, but is still used.
 */

public class BehaviorNotMockedException extends Exception {
    /**
     * A checked exception, so callers must declare or catch it. The message is always the same.
     */
    public BehaviorNotMockedException() {
        super("Behavior is not mocked");
    }
}
