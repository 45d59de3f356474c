// Stand-in for com.google.android.gms.gcm.PeriodicTask (play-services-gcm, not served by any
// registry): a task run once in every period.
package com.google.android.gms.gcm;

/**
 * Unlike the library's PeriodicTask, whose Builder has setFlex, this stub has no flex setting and
 * always allows a window of a tenth of the period.
 */
public class PeriodicTask extends Task {

    private final long periodSeconds;

    PeriodicTask(Builder builder) {
        super(builder);
        if (builder.periodSeconds <= 0) {
            throw new IllegalArgumentException("A periodic task needs a period");
        }
        periodSeconds = builder.periodSeconds;
    }

    public long getPeriod() {
        return periodSeconds;
    }

    @Override
    long delayMillis() {
        return periodMillis();
    }

    @Override
    long windowMillis() {
        return periodMillis() / 10;
    }

    @Override
    long periodMillis() {
        return periodSeconds * 1000L;
    }

    public static class Builder extends Task.Builder<PeriodicTask.Builder> {
        long periodSeconds;

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
