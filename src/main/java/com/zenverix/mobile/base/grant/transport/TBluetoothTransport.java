/*
 * Carries Thrift traffic over an Android Bluetooth RFCOMM socket. open checks the default adapter,
 * connects to the remote device by address and service UUID, and wraps the socket's streams in a
 * TIOStreamTransport placed inside a TTimeoutTransport. read, write and flush then pass straight
 * to that wrapper. The timeout lives in its own field so it can be set before or after open, and
 * close releases the wrapper first, then the socket.
 */
package com.zenverix.mobile.base.grant.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * A transport over an RFCOMM socket to the device at the given address and service UUID. open
 * connects the socket; reads then go through a TTimeoutTransport, so each read fails after the
 * timeout set with setTimeout.
 */
public class TBluetoothTransport extends TTransport {

    private final String _deviceAddress;
    private final UUID _serviceUuid;
    /**
     * Milliseconds handed to the TTimeoutTransport; 0 until setTimeout is called.
     */
    private long _timeout;

    private BluetoothSocket _socket;
    /**
     * Stays null until connect succeeds, so a null value means the transport is not usable.
     */
    private TTimeoutTransport _transport;

    public TBluetoothTransport(String deviceAddress, UUID serviceUuid) {

        _deviceAddress = deviceAddress;
        _serviceUuid = serviceUuid;
    }

    /**
     * Applies at once to an open transport and otherwise to the next open. Until it is called the
     * timeout is 0, so callers set it after open and before the first read.
     */
    public void setTimeout(long timeoutInMilliseconds) {

        _timeout = timeoutInMilliseconds;

        if (_transport != null) {

            _transport.setTimeout(_timeout);
        }
    }

    @Override
    public void open() throws TTransportException {

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth; that case and a disabled
        // adapter both fail with NOT_OPEN before a socket is created.
        if (adapter == null || !adapter.isEnabled()) {

            throw new TTransportException(TTransportException.NOT_OPEN, "Bluetooth is not enabled.");
        }

        try {
            final BluetoothDevice device = adapter.getRemoteDevice(_deviceAddress);
            _socket = device.createRfcommSocketToServiceRecord(_serviceUuid);
            // Blocks until the RFCOMM link is up or fails. A failed socket stays set, so close()
            // releases it.
            _socket.connect();
            // Created only after connect returns, so after a failed connect isOpen stays false.
            _transport = new TTimeoutTransport(
                    new TIOStreamTransport(_socket.getInputStream(), _socket.getOutputStream()), _timeout);

        } catch (IOException ex) {

            // An IOException from socket creation or connect becomes NOT_OPEN, with the cause
            // kept.
            throw new TTransportException(TTransportException.NOT_OPEN, ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public boolean isOpen() {

        // Needs both the wrapper and a connected socket, so a link that has dropped reads as not
        // open even before close.
        return _transport != null && _socket.isConnected();
    }

    @Override
    public int read(byte[] buf, int off, int len) throws TTransportException {

        return _transport.read(buf, off, len);
    }

    @Override
    public void write(byte[] buf, int off, int len) throws TTransportException {

        _transport.write(buf, off, len);
    }

    @Override
    public void flush() throws TTransportException {

        _transport.flush();
    }

    /**
     * Safe to call on a transport that never opened or is already closed.
     */
    @Override
    public void close() {

        if (_transport != null) {

            // The wrapper is closed before the socket it reads from.
            _transport.close();
            _transport = null;
        }

        if (_socket != null) {

            try {
                _socket.close();
            } catch (IOException ex) {
                // Nothing more can be done with a socket that fails to close.
            }
            // Both fields go back to null, so a second close does nothing and a later open starts
            // fresh.
            _socket = null;
        }
    }
}
