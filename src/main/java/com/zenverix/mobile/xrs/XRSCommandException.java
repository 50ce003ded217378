/*
 * Carries a command error code alongside a formatted message, built from a failed result, from an
 * explicit code and text, or from a wrapped cause.
 */
package com.zenverix.mobile.xrs;

import com.zenverix.mobile.base.modules.compliance.ComplianceException;

import java.util.Locale;

public class XRSCommandException extends ComplianceException {

    private final XRSCommandErrorCode _errorCode;

    public XRSCommandException(XRSCommandResult result) {
        this(result.getErrorCode(), result.getErrorText());
    }

    public XRSCommandException(XRSCommandErrorCode errorCode, String errorText) {
        // Example: NotConnected with text x gives Code=21(NotConnected);Text=x, and Locale.US
        // keeps the digits ASCII.
        super(String.format(Locale.US,
                "Error executing XRS command: Code=%d(%s);Text=%s",
                errorCode.getValue(),
                errorCode,
                errorText));

        _errorCode = errorCode;
    }

    public XRSCommandException(final Throwable cause) {
        super(cause);

        // A wrapped cause has no command code, so it reports Unknown.
        _errorCode = XRSCommandErrorCode.Unknown;
    }

    public XRSCommandErrorCode getErrorCode() {
        return _errorCode;
    }
}
