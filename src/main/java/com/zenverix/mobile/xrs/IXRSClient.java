/*
 * Declares the operations a compliance client offers: registering for callback events either at a
 * frequency in hertz or through a named broadcast, subscribing a registration key to events,
 * unregistering, checking the connection and version, and an asynchronous logout that reports its
 * outcome through ILogoutListener.
 */
package com.zenverix.mobile.xrs;

import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

public interface IXRSClient extends IComplianceModule {

    String registerApplicationWithCallbackService(int serviceFrequencyHz) throws XRSCommandException;

    boolean isBroadcastCallbackServiceSupported() throws XRSCommandException;

    String registerApplicationWithBroadcastCallbackService(String broadcastEventName) throws XRSCommandException;

    void subscribeToCallbackServiceEvents(String registrationKey, String[] events, String[] forceRaiseEvents) throws XRSCommandException;

    void unregisterApplicationFromCallbackService(String registrationKey) throws XRSCommandException;

    boolean isConnected() throws XRSCommandException;

    XRSApplicationVersion getVersion() throws XRSCommandException;

    void logout(String deviceId, IXRSClient.ILogoutListener listener);

    interface ILogoutListener {
        void onSuccess(String result);

        void onFailure(XRSCommandException e);
    }
}
