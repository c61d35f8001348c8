// Bugfender core (not in the served AAR): an issue or crash of a session.
package com.bugfender.sdk.internal.core.model;

import java.util.UUID;

public class SessionEntry {

    private final UUID uuid;
    private final String title;
    private final String rawData;
    private final String message;
    private final String type;
    private long sessionId;
    private SessionReference reference;

    private SessionEntry(Builder builder) {
        uuid = builder.uuid;
        title = builder.title;
        rawData = builder.rawData;
        message = builder.message;
        type = builder.type;
        sessionId = builder.sessionId;
        reference = builder.reference;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public void setReference(SessionReference reference) {
        this.reference = reference;
    }

    public static class Builder {

        private UUID uuid;
        private String title;
        private String rawData;
        private String message;
        private String type;
        private long sessionId;
        private SessionReference reference;

        public Builder uuid(UUID uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder rawData(String rawData) {
            this.rawData = rawData;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder sessionId(long sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder reference(SessionReference reference) {
            this.reference = reference;
            return this;
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public SessionEntry build() {
            return new SessionEntry(this);
        }
    }
}
