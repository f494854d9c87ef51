package com.fenvolia.taskerm.licensing;

/**
 * What the licensing library answered: a server response or an error code.
 */
public interface LicenseResponse {
}
