package com.fenvolia.taskerm.util;

/**
 * Success flag with a payload and an optional error; a failure may still carry a payload.
 */
public class ResultPayload<T, E extends ResultError> implements ResultOrError {
    private final boolean success;
    private final T result;
    private final E error;

    public ResultPayload(boolean success, T result, E error) {
        this.success = success;
        this.result = result;
        this.error = error;
    }

    /**
     * Kotlin default-argument form: bit 4 of defaults leaves the error out.
     */
    public ResultPayload(boolean success, T result, E error, int defaults, Object marker) {
        this(success, result, (defaults & 4) != 0 ? null : error);
    }

    @Override
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public T getResult() {
        return this.result;
    }

    @Override
    public E getError() {
        return this.error;
    }
}
