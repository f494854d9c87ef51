/*
 * A ResultError holding a fixed message, which getErrorMessage gives back unchanged.
 */
package com.fenvolia.taskerm.util;

public final class ResultErrorMessage implements ResultError {
    private final String message;

    public ResultErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public String getErrorMessage() {
        return this.message;
    }
}
