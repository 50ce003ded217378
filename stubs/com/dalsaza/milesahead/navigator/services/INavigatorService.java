// Stand-in for the navigator app's bound service interface (AIDL): the navigator app is not on this machine and its binder protocol is not known here. A local Stub is used as is; a remote binder gets a proxy whose every call throws RemoteException.
package com.dalsaza.milesahead.navigator.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dalsaza.milesahead.navigator.services.models.ApiResult;
import com.dalsaza.milesahead.navigator.services.models.FleetPortalConfig;
import com.dalsaza.milesahead.navigator.services.models.RoutingProfile;
import com.dalsaza.milesahead.navigator.services.models.StopInfo;

import java.util.List;

public interface INavigatorService extends IInterface {

    void registerCallback(INavigatorServiceCallback callback) throws RemoteException;

    void unregisterCallback(INavigatorServiceCallback callback) throws RemoteException;

    ApiResult getStatus() throws RemoteException;

    ApiResult connectFleetPortal(FleetPortalConfig config) throws RemoteException;

    ApiResult clearAllStops() throws RemoteException;

    ApiResult addStops(List<StopInfo> stops, boolean isView) throws RemoteException;

    ApiResult addRoutingProfile(RoutingProfile profile) throws RemoteException;

    void updateHOSClocks(String dutyClocksJson) throws RemoteException;

    /**
     * attachInterface lets asInterface return this Stub within the same process, but it has no
     * onTransact, so calls arriving from another process are not dispatched to its methods, unlike
     * an AIDL-generated Stub.
     */
    abstract class Stub extends Binder implements INavigatorService {
        private static final String DESCRIPTOR = "com.dalsaza.milesahead.navigator.services.INavigatorService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static INavigatorService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof INavigatorService) {
                return (INavigatorService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * An AIDL-generated Proxy writes each call into a Parcel and transacts on _remote; this
         * one never uses _remote and throws RemoteException for every method.
         */
        private static class Proxy implements INavigatorService {
            private final IBinder _remote;

            Proxy(IBinder remote) {
                _remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return _remote;
            }

            private RemoteException unknownProtocol() {
                return new RemoteException("The navigator's binder protocol is not available");
            }

            @Override
            public void registerCallback(INavigatorServiceCallback callback) throws RemoteException { throw unknownProtocol(); }

            @Override
            public void unregisterCallback(INavigatorServiceCallback callback) throws RemoteException { throw unknownProtocol(); }

            @Override
            public ApiResult getStatus() throws RemoteException { throw unknownProtocol(); }

            @Override
            public ApiResult connectFleetPortal(FleetPortalConfig config) throws RemoteException { throw unknownProtocol(); }

            @Override
            public ApiResult clearAllStops() throws RemoteException { throw unknownProtocol(); }

            @Override
            public ApiResult addStops(List<StopInfo> stops, boolean isView) throws RemoteException { throw unknownProtocol(); }

            @Override
            public ApiResult addRoutingProfile(RoutingProfile profile) throws RemoteException { throw unknownProtocol(); }

            @Override
            public void updateHOSClocks(String dutyClocksJson) throws RemoteException { throw unknownProtocol(); }
        }
    }
}
