/*
 * Unchecked exception that carries only a message, so callers can throw it without declaring it.
 */
package com.fenvolia.taskerm.licensing;

public final class TaskerException extends RuntimeException {
    public TaskerException(String message) {
        super(message);
    }
}
