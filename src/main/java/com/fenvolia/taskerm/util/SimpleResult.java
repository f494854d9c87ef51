package com.fenvolia.taskerm.util;

/**
 * The outcome of an operation that either worked or not.
 */
public interface SimpleResult {
    boolean isSuccess();
}
