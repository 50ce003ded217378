// Stand-in for the navigator app's callback interface (AIDL): the navigator app is not on this machine, so no status call ever arrives through a binder.
package com.dalsaza.milesahead.navigator.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dalsaza.milesahead.navigator.services.models.CallbackResult;

public interface INavigatorServiceCallback extends IInterface {

    void serviceStatus(CallbackResult callbackResult) throws RemoteException;

    abstract class Stub extends Binder implements INavigatorServiceCallback {
        private static final String DESCRIPTOR = "com.dalsaza.milesahead.navigator.services.INavigatorServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
