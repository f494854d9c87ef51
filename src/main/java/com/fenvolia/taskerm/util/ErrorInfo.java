/*
 * Anything that can describe a failure as a message string.
 */
package com.fenvolia.taskerm.util;

public interface ErrorInfo {
    String getErrorMessage();
}
