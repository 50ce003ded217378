// Stand-in for the Honeywell decode manager SDK: a device that is not on this machine. Has no decoder, so it posts no messages to the handler.
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import java.io.IOException;

public class DecodeManager
{
    public DecodeManager(Context context, Handler handler)
    {
    }

    public void enableSymbology(int symbology) throws RemoteException
    {
        throw new RemoteException("No decoder on this device");
    }

    public void doDecode(int timeout) throws RemoteException
    {
        throw new RemoteException("No decoder on this device");
    }

    public void cancelDecode() throws RemoteException
    {
        throw new RemoteException("No decoder on this device");
    }

    public void release() throws IOException
    {
    }
}
