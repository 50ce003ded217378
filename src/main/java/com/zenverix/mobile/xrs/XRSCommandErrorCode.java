/*
 * Lists the numeric error codes a command result can carry, each constant holding its wire value.
 */
package com.zenverix.mobile.xrs;

public enum XRSCommandErrorCode {

    /**
     * Also the fallback when a result has no err key.
     */
    Unknown(0),
    Other(1),
    MissingParameter(2),
    NotLoggedIn(3),
    TruckNotFound(4),
    NoLinkedTruck(5),
    NoPreTripInspection(6),
    NoGpsData(7),
    NotInHOS(8),
    AlreadyLoggedIn(9),
    Busy(10),
    NotSupported(11),
    NoPostTripInspection(12),
    LoginFailed(13),
    LogoutFailed(14),
    InvalidParameter(15),
    NotLoggedOut(16),
    InspectionCancelled(17),
    UserCancelled(18),
    UnsentEvents(19),
    ConfigError(20),
    NotConnected(21),
    LoginInProgress(22),
    NotLoggedButSessionExists(23),
    DiscoveryTimeout(24),
    InHOS(25),
    InTimeClock(26),
    InMotion(27),
    PreTripUnableToConnect(28),
    HOSDataNotReady(29),
    DVIRNotEnable(30),
    ShippingFailed(31),
    Undefined1(32),
    Undefined2(33),
    IPCNotRegistered(34),
    IPCAlreadyRegistered(35),
    IPCEventConnected(36),
    IPCEventNotSupported(37),
    InSleeperBerth(38),
    InDrive(39),
    TrailerPostTripRequired(40),
    AlreadyAssociated(41),
    NoHookedTrailers(42);

    private final int _value;

    /**
     * Indexes values() by position, which works because each constant's value equals its ordinal,
     * 0 through 42; new constants must keep that sequence. Values outside 0 to 42 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static XRSCommandErrorCode fromInt(int value) {
        return XRSCommandErrorCode.values()[value];
    }

    private XRSCommandErrorCode(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }
}
