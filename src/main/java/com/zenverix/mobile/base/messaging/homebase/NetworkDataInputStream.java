/*
 * Extends DataInputStream with the string and date encodings that homebase messages use, mirroring
 * NetworkDataOutputStream.
 */
package com.zenverix.mobile.base.messaging.homebase;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class NetworkDataInputStream extends DataInputStream
{
    public NetworkDataInputStream(InputStream inputStream)
    {
        super(inputStream);
    }

    public String readString() throws IOException
    {
        return readUTF();
    }

    public java.util.Date readDate() throws IOException
    {
        // Dates arrive as a signed 4-byte count of seconds, with -1 meaning null. Widening to long
        // before multiplying keeps a value such as 2,000,000,000 seconds from overflowing when
        // scaled to milliseconds.
        long timeLong = readInt();

        if (timeLong == -1)
        {
            return null;
        }
        else
        {
            return new java.util.Date(timeLong * 1000);
        }
    }
}
