/*
 * Stores one typed key/value pair in the local cache by casting the value to its runtime type, so
 * the matching put overload is used; call delegates to saveTypedValue.
 */
package com.bugfender.sdk.upload.cache;

import com.bugfender.sdk.internal.core.cache.Cache;
import com.bugfender.sdk.internal.core.model.TypedValue;

import java.util.concurrent.Callable;

public class TypedValueSaveTask<T> implements Callable {
    private final Cache<String> cache;
    private TypedValue<T> value;

    public TypedValueSaveTask(Cache<String> cache, TypedValue<T> value) {
        this.cache = cache;
        this.value = value;
    }

    public Boolean saveTypedValue() {
        if (value.getValue() instanceof Float) {
            return this.cache.put(value.getKey(), (Float) value.getValue());
        } else if (value.getValue() instanceof Integer) {
            return this.cache.put(value.getKey(), (Integer) value.getValue());
        } else if (value.getValue() instanceof String) {
            return this.cache.put(value.getKey(), (String) value.getValue());
        } else if (value.getValue() instanceof Boolean) {
            return this.cache.put(value.getKey(), (Boolean) value.getValue());
        } else {
            // Any other type, such as a Long or Double, or a null value, which fails every
            // instanceof test, returns false and leaves the cache untouched.
            return false;
        }
    }

    @Override
    public Object call() {
        return saveTypedValue();
    }
}
