/*
 * Process-wide flag, false until set, for whether lock-screen ability is required. AtomicBoolean
 * lets any thread read and write it without locking.
 */
package com.ralrotor.app;

import java.util.concurrent.atomic.AtomicBoolean;

public class LockScreenWindowManager {

    private final static AtomicBoolean sDoesRequireLockScreen = new AtomicBoolean(false);

    private LockScreenWindowManager() {

    }

    public static boolean doesRequireLockScreenAbility() {
        return sDoesRequireLockScreen.get();
    }

    public static void setRequireLockScreenAbility(boolean requires) {
        sDoesRequireLockScreen.set(requires);
    }
}
