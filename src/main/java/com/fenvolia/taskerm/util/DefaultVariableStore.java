package com.fenvolia.taskerm.util;

/**
 * The store of an action with no store of its own: it holds nothing.
 */
public final class DefaultVariableStore implements VariableStore {
}
