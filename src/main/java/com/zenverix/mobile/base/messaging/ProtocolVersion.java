package com.zenverix.mobile.base.messaging;

/**
 * Simple definition of the protocol version supported by this library.
 */
class ProtocolVersion {
    /**
     * Package-private constant for the protocol version this code implements.
     */
    public static final int Current = 3;
}
