// Bugfender core (not in the served AAR): a log line that marks an issue.
package com.bugfender.sdk.internal.core.model;

import java.util.Date;

public class IssueEntry {

    private final String level;
    private final String tag;
    private final String text;
    private final Date date;

    private IssueEntry(Builder builder) {
        level = builder.level;
        tag = builder.tag;
        text = builder.text;
        date = builder.date;
    }

    public enum Kind {
        D;

        public String value() {
            return name();
        }
    }

    public static class Builder {

        private String level;
        private String tag;
        private String text;
        private Date date;

        public Builder level(String level) {
            this.level = level;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder date(Date date) {
            this.date = date;
            return this;
        }

        public IssueEntry build() {
            return new IssueEntry(this);
        }
    }
}
