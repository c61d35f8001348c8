// Bugfender core (not in the served AAR): device key-values waiting to be sent.
package com.bugfender.sdk.internal.core.cache;

import java.util.Map;

public interface Cache<K> {

    boolean put(K key, Float value);

    boolean put(K key, Integer value);

    boolean put(K key, String value);

    boolean put(K key, Boolean value);

    boolean remove(K key);

    void clear(K key);

    Map<K, ?> getAll();
}
