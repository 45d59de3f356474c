// Stand-in for com.google.android.gms.gcm.OneoffTask (play-services-gcm, not served by any
// registry): a task run once within an execution window.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStartSeconds;
    private final long windowEndSeconds;

    OneoffTask(Builder builder) {
        super(builder);
        if (builder.windowStartSeconds < 0 || builder.windowEndSeconds < builder.windowStartSeconds) {
            throw new IllegalArgumentException("A one-off task needs a valid execution window");
        }
        windowStartSeconds = builder.windowStartSeconds;
        windowEndSeconds = builder.windowEndSeconds;
    }

    @Override
    long delayMillis() {
        return windowStartSeconds * 1000L;
    }

    @Override
    long windowMillis() {
        return (windowEndSeconds - windowStartSeconds) * 1000L;
    }

    @Override
    long periodMillis() {
        return 0;
    }

    public static class Builder extends Task.Builder<OneoffTask.Builder> {
        long windowStartSeconds = -1;
        long windowEndSeconds = -1;

        /** Run no sooner than windowStart and no later than windowEnd seconds from now. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            this.windowEndSeconds = windowEndSeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
