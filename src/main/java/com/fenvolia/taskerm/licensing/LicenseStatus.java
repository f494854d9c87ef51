/*
 * The outcome that LicenseCheckerTasker.checkLicense gives a licence check.
 */
package com.fenvolia.taskerm.licensing;

public enum LicenseStatus {
    Licensed,
    NotLicensed
}
