package com.fenvolia.taskerm.util;

/**
 * The result that comes with a HelperEvent.
 */
public final class HelperResult {
}
