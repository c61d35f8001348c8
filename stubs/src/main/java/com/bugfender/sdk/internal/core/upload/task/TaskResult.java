// Bugfender core (not in the served AAR): the value a task ended with and the error that ended it, if any.
package com.bugfender.sdk.internal.core.upload.task;

public class TaskResult<T> {

    private final T value;
    private final Throwable error;

    public TaskResult(T value) {
        this(value, null);
    }

    public TaskResult(T value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }
}
