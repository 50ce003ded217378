package com.zenverix.mobile.base.messaging;

/**
 * Enum denoting the application type a communication is coming from
 */
public enum MessagingApplicationType {
    Invalid,
    WMX,
    JavaPhone,
    Android,
    iOS;

    /**
     * The wire value is the ordinal, so reordering these constants changes what is sent.
     */
    public int toInteger() {
        return this.ordinal();
    }

    /**
     * Only WMX and Android decode; every other value, including the ordinals of JavaPhone and iOS,
     * gives Invalid.
     */
    public static MessagingApplicationType fromInteger(int x) {
        if (x == WMX.ordinal()) {
            return WMX;
        } else if (x == Android.ordinal()) {
            return Android;
        } else {
            return Invalid;
        }
    }
}
