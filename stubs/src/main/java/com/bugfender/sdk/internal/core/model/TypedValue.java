// Bugfender core (not in the served AAR): a device key and its value.
package com.bugfender.sdk.internal.core.model;

public class TypedValue<T> {

    private final String key;
    private final T value;

    public TypedValue(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }
}
