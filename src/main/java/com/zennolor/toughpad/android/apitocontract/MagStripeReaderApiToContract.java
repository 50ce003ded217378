/*
 * Adapts a magnetic-stripe reader reached through a Binder contract to the local MagStripeReader
 * API, while also serving as the contract's listener for card reads. API calls forward to the
 * contract. A RemoteException becomes a RuntimeException, and a service-side IllegalStateException
 * is mapped to MagStripeException or TimeoutException through CheckedExceptionWrapper. Card data
 * delivered to onRead is passed to each locally registered listener, with this adapter given as
 * the source.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.RemoteException;

import com.zennolor.toughpad.android.api.magstripe.MagStripeData;
import com.zennolor.toughpad.android.api.magstripe.MagStripeException;
import com.zennolor.toughpad.android.api.magstripe.MagStripeListener;
import com.zennolor.toughpad.android.api.magstripe.MagStripeReader;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.IMagStripeListener;
import com.zennolor.toughpad.android.contract.IMagStripeReader;

import java.util.HashSet;
import java.util.concurrent.TimeoutException;

public class MagStripeReaderApiToContract extends IMagStripeListener.Stub implements MagStripeReader
{
    private final IMagStripeReader contract;
    /**
     * Set of local subscribers. Duplicates collapse to one entry, and the set exists before the
     * contract registration below.
     */
    private final HashSet<MagStripeListener> listeners;
    
    public MagStripeReaderApiToContract(IMagStripeReader contract)
    {
        this.listeners = new HashSet<MagStripeListener>();
        this.contract = contract;
        
        try {
            // Registering in the constructor means the service can start calling onRead once this
            // succeeds. A RemoteException here prevents construction.
            contract.setMagStripeListener(this);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    
	@Override
	public void onRead(IMagStripeReader reader, MagStripeData data) throws RemoteException
	{
        // Passes this adapter rather than the contract-side reader so listeners see the API object
        // they subscribed to. If no listeners are registered, the data is dropped.
        for (MagStripeListener listener : listeners) {
            listener.onRead(this, data);
        }
    }

	@Override
	public void enable(long parTime) throws MagStripeException, TimeoutException
	{
        try {
            contract.enable(parTime);
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            // Tries the device exception first. Only if resolveException returns false, meaning no
            // match to MagStripeException, is the exception resolved as a TimeoutException.
            if (!CheckedExceptionWrapper.resolveException(e, MagStripeException.class)) {
                CheckedExceptionWrapper.resolveExceptionAlways(e, TimeoutException.class);
            }
        }
    }

	@Override
	public void disable() throws MagStripeException
	{
        try {
            contract.disable();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            CheckedExceptionWrapper.resolveExceptionAlways(e, MagStripeException.class);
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
	public int getBatteryCharge() throws MagStripeException
	{
        try {
            return contract.getBatteryCharge();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            // The wrapper's result stands in for the int return value so the catch branch compiles
            // with a value.
            return CheckedExceptionWrapper.resolveExceptionAlways(e, MagStripeException.class);
        }
    }

	@Override
	public boolean isBatteryCharging() throws MagStripeException
	{
        try {
            return contract.isBatteryCharging();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, MagStripeException.class);
        }
    }

	@Override
	public void addMagStripeListener(MagStripeListener parListener)
	{
        if (parListener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }
        
        // Null is refused because every stored entry is called on each read.
        listeners.add(parListener);
    }

	@Override
	public void removeMagStripeRListener(MagStripeListener parListener)
	{
        if (parListener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // Removing a listener that is not present is a no-op.
        listeners.remove(parListener);
    }

	@Override
	public void clearMagStripeListeners()
	{
        // Leaves the contract registration in place, so reads still reach onRead.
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
	public String getDeviceFirmwareVersion() throws MagStripeException
	{
        try {
            return contract.getDeviceFirmwareVersion();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, MagStripeException.class);
        }
    }

	@Override
	public String getDeviceSerialNumber() throws MagStripeException
	{
        try {
            return contract.getDeviceSerialNumber();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            return CheckedExceptionWrapper.resolveExceptionAlways(e, MagStripeException.class);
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
}
