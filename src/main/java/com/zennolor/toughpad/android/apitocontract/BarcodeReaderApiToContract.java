/*
 * Adapts a barcode reader reached through a Binder contract to the local BarcodeReader API, and
 * also acts as the contract's read listener. Each API call forwards to the contract. A
 * RemoteException is rethrown wrapped in a RuntimeException, and an IllegalStateException coming
 * back from the service is handed to CheckedExceptionWrapper to become the API's checked
 * exception. Reads from the service arrive through onRead and are passed on to every listener
 * registered locally. Registering with the contract happens in the constructor, so forwarding
 * starts as soon as the object exists.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.barcode.BarcodeData;
import com.zennolor.toughpad.android.api.barcode.BarcodeException;
import com.zennolor.toughpad.android.api.barcode.BarcodeListener;
import com.zennolor.toughpad.android.api.barcode.BarcodeReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IBarcodeListener;
import com.zennolor.toughpad.android.contract.IBarcodeReader;

import java.util.HashSet;
import java.util.concurrent.TimeoutException;

public final class BarcodeReaderApiToContract extends IBarcodeListener.Stub implements BarcodeReader
{
    /**
     * Remote reader that backs every call. Its methods throw RemoteException, which the API
     * interface does not declare, so that exception surfaces to callers only as an unchecked
     * RuntimeException.
     */
    private final IBarcodeReader contract;
    /**
     * Local subscribers notified by onRead. Being a set, adding the same listener twice keeps a
     * single entry and notifies it once per read.
     */
    private final HashSet<BarcodeListener> listeners;
    
    public BarcodeReaderApiToContract(IBarcodeReader contract)
    {
        this.listeners = new HashSet<BarcodeListener>();
        this.contract = contract;
        
        try {
            // A failure to register aborts construction, so no instance exists that is not wired
            // to the contract.
            contract.setBarcodeListener(this);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onRead(IBarcodeReader reader, BarcodeData data) throws RemoteException
    {
        // Each listener receives this adapter rather than the contract-side reader argument, so
        // callers see the same API object they registered with.
        for (BarcodeListener listener : listeners) {
            listener.onRead(this, data);
        }
    }

    @Override
    public void enable(long parTime)
            throws BarcodeException, TimeoutException
    {
        // Besides RemoteException, a Binder call can carry only a few unchecked exception types
        // back from the service, IllegalStateException among them. This catch is where such
        // service-side failures are turned into the checked exceptions the method declares.
        try {
            contract.enable(parTime);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            // resolveException reports, through its boolean, whether the exception matched
            // BarcodeException. Only when it returns false is TimeoutException tried. For example,
            // an exception not matching BarcodeException goes on to resolveExceptionAlways with
            // TimeoutException.class.
            if (!CheckedExceptionWrapper.resolveException(e, BarcodeException.class)) {
                CheckedExceptionWrapper.resolveExceptionAlways(e, TimeoutException.class);
            }
        }
    }

    @Override
    public void disable() throws BarcodeException
    {
        try {
            contract.disable();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public int getBarcodeType()
    {
        try {
            return contract.getBarcodeType();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isEnabled()
    {
        try {
            return contract.isEnabled();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int getBatteryCharge()
            throws BarcodeException
    {
        try {
            return contract.getBatteryCharge();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            // The result of resolveExceptionAlways is returned in place of the charge, so every
            // path through the method yields a value of the declared int type. The same pattern is
            // used in the other value-returning methods.
            return CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public boolean isBatteryCharging()
            throws BarcodeException
    {
        try {
            return contract.isBatteryCharging();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public void setHardwareTriggerEnabled(boolean parEnable)
            throws BarcodeException
    {
        try {
            contract.setHardwareTriggerEnabled(parEnable);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public boolean isHardwareTriggerEnabled()
    {
        try {
            return contract.isHardwareTriggerEnabled();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    
	@Override
	public void pressSoftwareTrigger(boolean parPressed) throws BarcodeException
	{
        try {
            contract.pressSoftwareTrigger(parPressed);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public void addBarcodeListener(BarcodeListener parListener)
    {
        // A null is rejected here rather than stored, since onRead would call every entry in the
        // set.
        if (parListener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }
        
        listeners.add(parListener);
    }

    @Override
    public void removeBarcodeListener(BarcodeListener parListener)
    {
        if (parListener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // Removing a listener that was never added leaves the set unchanged and raises nothing.
        listeners.remove(parListener);
    }

    @Override
    public void clearBarcodeListener()
    {
        // Only the local set is emptied. The registration with the contract made in the
        // constructor stays, so later reads still arrive at onRead but reach no one.
        listeners.clear();
    }

    @Override
    public String getDeviceName()
    {
        try {
            return contract.getDeviceName();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDeviceFirmwareVersion() throws BarcodeException
    {
        try {
            return contract.getDeviceFirmwareVersion();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public String getDeviceSerialNumber() throws BarcodeException
    {
        try {
            return contract.getDeviceSerialNumber();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, BarcodeException.class);
        }
    }

    @Override
    public boolean isExternal()
    {
        try {
            return contract.isExternal();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

	@Override
	public boolean isHardwareTriggerAvailable() {
		try {
            return contract.isHardwareTriggerAvailable();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
	}
}
