package com.fenvolia.taskerm.util;

/**
 * The error part of a ResultPayload.
 */
public interface ResultError extends ErrorInfo {
}
