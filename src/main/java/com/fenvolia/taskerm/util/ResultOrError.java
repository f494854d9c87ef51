package com.fenvolia.taskerm.util;

/**
 * A result that carries a payload, an error, or both.
 */
public interface ResultOrError extends SimpleResult {
    Object getResult();

    Object getError();
}
