// Bugfender core (not in the served AAR): the id an issue is filed under.
package com.bugfender.sdk.internal.core.model;

public class SessionReference {

    private final String id;

    public SessionReference(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
