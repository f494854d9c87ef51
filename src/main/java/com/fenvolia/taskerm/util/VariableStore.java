package com.fenvolia.taskerm.util;

/**
 * Where an action editor keeps the variables its action's helper offers.
 */
public interface VariableStore {
}
