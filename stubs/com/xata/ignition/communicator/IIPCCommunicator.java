// Stand-in for the compliance app's communicator service interface (AIDL): the compliance app is not on this machine and its binder protocol is not known here. A local Stub is used as is; a remote binder gets a proxy whose call throws RemoteException.
package com.xata.ignition.communicator;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IIPCCommunicator extends IInterface {

    String sendCommandToServer(String command) throws RemoteException;

    abstract class Stub extends Binder implements IIPCCommunicator {
        private static final String DESCRIPTOR = "com.xata.ignition.communicator.IIPCCommunicator";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIPCCommunicator asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IIPCCommunicator) {
                return (IIPCCommunicator) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IIPCCommunicator {
            private final IBinder _remote;

            Proxy(IBinder remote) {
                _remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return _remote;
            }

            @Override
            public String sendCommandToServer(String command) throws RemoteException {
                throw new RemoteException("The compliance app's binder protocol is not available");
            }
        }
    }
}
