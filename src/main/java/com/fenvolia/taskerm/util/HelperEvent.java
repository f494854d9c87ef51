package com.fenvolia.taskerm.util;

/**
 * What an edit helper reports to its host (EditHelperHost.onHelperEvent).
 */
public final class HelperEvent {
}
