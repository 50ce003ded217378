/*
 * Checked error that compliance calls raise, built from either a message or an underlying cause.
 */
package com.zenverix.mobile.base.modules.compliance;

public class ComplianceException extends Exception {

    public ComplianceException(String message) {
        super(message);
    }
    public ComplianceException(Throwable cause) { super(cause); }
}
