// Stand-in for com.google.android.gms.gcm.Task (play-services-gcm, not served by any registry):
// what to run (service and tag) and under which conditions.
package com.google.android.gms.gcm;

public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final boolean updateCurrent;
    final boolean persisted;
    final int requiredNetwork;
    final boolean requiresCharging;

    Task(Builder<?> builder) {
        if (builder.serviceName == null || builder.tag == null) {
            throw new IllegalArgumentException("A task needs a service and a tag");
        }
        serviceName = builder.serviceName;
        tag = builder.tag;
        updateCurrent = builder.updateCurrent;
        persisted = builder.persisted;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    /** Delay before the first run, in ms. */
    abstract long delayMillis();

    /** How long after the delay the run may be put off, in ms. */
    abstract long windowMillis();

    /** Time between runs in ms, 0 for a task that runs once. */
    abstract long periodMillis();

    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        boolean updateCurrent;
        boolean persisted;
        int requiredNetwork = NETWORK_STATE_ANY;
        boolean requiresCharging;

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setPersisted(boolean persisted) {
            this.persisted = persisted;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }

        public abstract Task build();
    }
}
