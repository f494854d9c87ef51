package com.fenvolia.taskerm.util;

/**
 * What a closed helper dialog returned.
 */
public final class HelperResponse {
}
