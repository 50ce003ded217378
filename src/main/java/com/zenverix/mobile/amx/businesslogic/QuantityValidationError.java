package com.zenverix.mobile.amx.businesslogic;

/**
 * Holds details about an error when validating quantities.
 */
public class QuantityValidationError {
    private Type _type;
    private String _errorMessage;

    /**
     * Instantiates a new instance of the {@link QuantityValidationError} class.
     */
    public QuantityValidationError() {
        // A default instance carries Type.None and a null message, so callers can test for "no
        // error" without checking for null.
        this(Type.None);
    }

    /**
     * Instantiates a new instance of the {@link QuantityValidationError} class.
     */
    public QuantityValidationError(Type type) {
        // The message is left null, so callers must not assume getErrorMessage returns text.
        this(type, null);
    }

    /**
     * Instantiates a new instance of the {@link QuantityValidationError} class.
     */
    public QuantityValidationError(Type type, String errorMessage) {
        _type = type;
        _errorMessage = errorMessage;
    }

    public Type getType() {
        return _type;
    }

    /**
     * Sets the type of this instance.
     */
    public void setType(Type type) {
        _type = type;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        _errorMessage = errorMessage;
    }

    /**
     * Enumerates all possible validation errors.
     */
    public enum Type {
        None,
        RequiredActualReasonCode,
        RequiredOverReasonCode,
        RequiredShortReasonCode,
        RequiredUnloadedForDeliveryReasonCode,
        RequiredDamagedReasonCode,
        QuantityMaximumExceeded
    }
}
