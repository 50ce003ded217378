// Stand-in for the Intermec AIDC scanner SDK: a device that is not on this machine. Reports no scanner service.
package com.intermec.aidc;

import android.content.Context;

public final class AidcManager
{
    public interface IServiceListener
    {
        void onConnect();

        void onDisconnect();
    }

    private AidcManager()
    {
    }

    /**
     * No scanner service runs on this machine, so the listener is never connected.
     */
    public static void connectService(Context context, IServiceListener listener)
    {
    }

    public static void disconnectService()
    {
    }
}
