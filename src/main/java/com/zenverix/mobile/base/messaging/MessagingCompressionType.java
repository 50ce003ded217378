/*
 * Pairs each compression technique with an integer code and converts both ways; a code with no
 * matching constant decodes to Invalid rather than failing.
 */
package com.zenverix.mobile.base.messaging;

/**
 * Data compression technique used to compress messages.
 *
 */
public enum MessagingCompressionType {
    Invalid(-1),
    None(0),
    Deflate(1),
    Hammer(2),
    HammerDeflate(3);

    private final int _value;

    public int toInteger() {
        return _value;
    }

    public static MessagingCompressionType fromInteger(int value) {
        if (value == None.toInteger()) {
            return None;
        }
        else if (value == Deflate.toInteger()) {
            return Deflate;
        }
        else if (value == Hammer.toInteger()) {
            return Hammer;
        }
        else if (value == HammerDeflate.toInteger()) {
            return HammerDeflate;
        }
        else {
            // Any unmatched code lands here, including -1 itself, because Invalid is never
            // compared; for example, 7 yields Invalid.
            return Invalid;
        }
    }

    MessagingCompressionType(int value) {
        _value = value;
    }
}
