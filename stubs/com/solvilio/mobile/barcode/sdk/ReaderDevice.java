// Stand-in for the Solvilio MX mobile barcode SDK: no MX reader on this machine. The reader stays unavailable and every connect fails.
package com.solvilio.mobile.barcode.sdk;

import android.content.Context;

public class ReaderDevice
{
    public enum Availability
    {
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    public enum ConnectionState
    {
        Disconnected,
        Connecting,
        Connected,
        Disconnecting
    }

    public enum Symbology
    {
        UPC_EAN,
        QR,
        C39,
        EAN_UCC,
        C93,
        C128,
        I2O5,
        PDF417,
        AZTECCODE
    }

    public interface OnConnectionCompletedListener
    {
        void onConnectionCompleted(ReaderDevice device, Throwable error);
    }

    public interface ReaderDeviceListener
    {
        void onConnectionStateChanged(ReaderDevice device);

        void onReadResultReceived(ReaderDevice device, ReadResults results);

        void onAvailabilityChanged(ReaderDevice device);
    }

    public interface OnSymbologyListener
    {
        void onSymbologyEnabled(ReaderDevice device, Symbology symbology, Boolean enabled, Throwable error);
    }

    private ReaderDevice()
    {
    }

    public static ReaderDevice getMXDevice(Context context)
    {
        return new ReaderDevice();
    }

    public void startAvailabilityListening()
    {
    }

    public void stopAvailabilityListening()
    {
    }

    public void connect(OnConnectionCompletedListener listener)
    {
        listener.onConnectionCompleted(this, new IllegalStateException("No MX reader on this device"));
    }

    public void disconnect()
    {
    }

    public void stopScanning()
    {
    }

    public ConnectionState getConnectionState()
    {
        return ConnectionState.Disconnected;
    }

    public Availability getAvailability()
    {
        return Availability.UNAVAILABLE;
    }

    public void setReaderDeviceListener(ReaderDeviceListener listener)
    {
    }

    public void enableImage(boolean enable)
    {
    }

    public void enableImageGraphics(boolean enable)
    {
    }

    public void setSymbologyEnabled(Symbology symbology, boolean enable, OnSymbologyListener listener)
    {
        listener.onSymbologyEnabled(this, symbology, false, new IllegalStateException("No MX reader on this device"));
    }
}
