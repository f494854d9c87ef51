/*
 * Shortcuts for ResultPayload: error carries a ResultErrorMessage and no payload, and success
 * carries a payload and no error.
 */
package com.fenvolia.taskerm.util;

public final class Results {
    public static <T> ResultPayload<T, ResultErrorMessage> error(String message) {
        return new ResultPayload<>(false, null, new ResultErrorMessage(message));
    }

    public static <T, E extends ResultError> ResultPayload<T, E> success(T result) {
        return new ResultPayload<>(true, result, null);
    }
}
