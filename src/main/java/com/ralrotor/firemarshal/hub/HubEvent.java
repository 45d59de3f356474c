package com.ralrotor.firemarshal.hub;

import android.support.annotation.NonNull;

import com.ralrotor.firemarshal.thrift.generated.common.CompositeValue;

import java.util.Map;

/**
 * Represents an event which can be passed along through the app. The event name is held in the
 * .event field, and the userInfo map holds values which can be decoded using the getter
 * methods here.
 */
public class HubEvent {
    /**
     * Public and mutable; the getters read userInfo directly, so it must be non-null before any of
     * them runs.
     */
    public String event;
    public Map<String, CompositeValue> userInfo;

    public HubEvent(String event, Map<String, CompositeValue> userInfo) {
        this.event = event;
        this.userInfo = userInfo;
    }

    /**
     * Only the key's presence decides when the default is used. A present key returns the stored
     * value as read, with no check of its kind.
     */
    protected double getDouble(@NonNull String key, double defaultVal) {
        if (userInfo.containsKey(key)) {
            CompositeValue compositeValue = userInfo.get(key);
            return compositeValue.getDoubleValue();
        }

        return defaultVal;
    }

    protected int getInt(@NonNull String key, int defaultVal) {
        if (userInfo.containsKey(key)) {
            CompositeValue compositeValue = userInfo.get(key);
            return compositeValue.getIntegerValue();
        }

        return defaultVal;
    }

    protected String getString(@NonNull String key, String defaultVal) {
        if (userInfo.containsKey(key)) {
            CompositeValue compositeValue = userInfo.get(key);
            return compositeValue.getStringValue();
        }

        return defaultVal;
    }
}
