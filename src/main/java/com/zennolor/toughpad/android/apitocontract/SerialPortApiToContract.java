/*
 * Exposes a serial port opened through a Binder contract as local Java streams. enable asks the
 * service to configure the port, then takes the read and write file descriptors it hands back and
 * wraps them in file streams. The stream getters and disable first ask the contract whether the
 * port is enabled. disable closes the local streams and descriptors before telling the service to
 * disable.
 */
package com.zennolor.toughpad.android.apitocontract;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.zennolor.toughpad.android.api.serial.SerialPort;
import com.zennolor.toughpad.android.contract.CheckedExceptionWrapper;
import com.zennolor.toughpad.android.contract.ISerialPort;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortApiToContract implements SerialPort
{
    private final ISerialPort contract;
    
    /**
     * Both descriptors are set only by a successful enable and are closed by disable. The streams
     * below wrap them.
     */
    private ParcelFileDescriptor readFd;
    private ParcelFileDescriptor writeFd;
    
    private FileInputStream fis;
    private FileOutputStream fos;

    public SerialPortApiToContract(ISerialPort contract)
    {
        this.contract = contract;
    }
    
    /**
     * Asks the service on every call, so this reflects the remote state rather than whether local
     * streams exist.
     */
    private void checkOpen()
    {
    	if (!isEnabled())
    		throw new IllegalStateException("Serial port is not enabled");
    }

    @Override
    public void enable(int parBaud, int parDataBits, int parParity, int parStopBits, int parFlow) throws IOException
    {
        try {
            contract.enable(parBaud, parDataBits, parParity, parStopBits, parFlow);
            
            // The descriptors are fetched only after contract.enable returns. If enable throws,
            // these fields keep their previous values.
            readFd = contract.getReadFd();
            writeFd = contract.getWriteFd();
            
            fis = new FileInputStream(readFd.getFileDescriptor());
            fos = new FileOutputStream(writeFd.getFileDescriptor());
        }
        catch (IllegalStateException e) {
            // A service-side IllegalStateException is turned into the IOException declared by
            // enable.
            CheckedExceptionWrapper.resolveExceptionAlways(e, IOException.class);
        }
        catch (RemoteException e) {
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
    public InputStream getInputStream()
    {
    	// The same stream object is returned on each call until disable.
    	checkOpen();
    	return fis;
    }

    @Override
    public OutputStream getOutputStream()
    {
    	checkOpen();
    	return fos;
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
    public void disable()
    {
    	// Calling disable on a port that is not enabled throws IllegalStateException before
    	// anything is closed.
    	checkOpen();
        try {
        	// Streams close before their descriptors, then the service is told to disable. An
        	// IOException from any close skips the steps after it and is logged rather than
        	// thrown.
        	fis.close();
        	fos.close();
        	readFd.close();
        	writeFd.close();
            contract.disable();
        }
        catch (IOException e) {
        	Log.e(SerialPortApiToContract.class.getName(), "Failed to close serial port: " + e.getMessage());
        	e.printStackTrace();
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
