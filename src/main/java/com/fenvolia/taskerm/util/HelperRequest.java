package com.fenvolia.taskerm.util;

/**
 * A helper dialog that closed (EditHelperHost.onHelperResult).
 */
public final class HelperRequest {
}
