/*
 * Lists the error codes of the messaging layer.
 */
package com.zenverix.mobile.base.messaging.entities;

public enum ErrorCode {
    /**
     * Each trailing number equals the constant's ordinal(); adding a constant anywhere but the end
     * moves the ones after it, so a new entry before DriverInUse would make DriverInUse 14.
     */
    Invalid,                                 //0
    SoftwareVersionMismatch,                 //1
    UnsupportedMessage,                      //2
    ServerExceptionWhileProcessingRequest,   //3
    NoRouteForCredentials,                   //4
    NoRouteForMessage,                       //5
    InvalidLogonCredentials,                 //6
    RouteAlreadyLoaded,                      //7
    MalformedRoute,                          //8
    ClientExceptionWhileProcessingRequest,   //9
    ClientMemoryExceptionWhileProcessingRequest, //10
    DeviceAlreadyLoaded,                         //11
    RouteAlreadyStarted,                         //12
    DriverInUse,                                 //13
    EquipmentInUse,                              //14
    IncorrectRouteState,                         //15
    SharedStopMismatch,                          //16
    SharedGroupMismatch,                         //17
    StopTransferFailureUnknown,                  //18
    StopTransferFailureInvalidRouteId,           //19
    EquipmentNotFound,                           //20
    EquipmentFailureUnknown,                     //21
    CurrentRouteNotVisibleToDevice,              //22
    IncorrectCustomer,                           //23
    /**
     * Last constant, ordinal 24; constants added after it leave every earlier number unchanged.
     */
    NoLocationAvailable                          //24
}
