/*
 * A SimpleResult whose isSuccess always returns true.
 */
package com.fenvolia.taskerm.util;

public final class SimpleResultSuccess implements SimpleResult {
    @Override
    public boolean isSuccess() {
        return true;
    }
}
