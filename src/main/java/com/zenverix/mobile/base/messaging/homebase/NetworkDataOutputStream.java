/*
 * Extends DataOutputStream with the string and date encodings that NetworkDataInputStream reads
 * back.
 */
package com.zenverix.mobile.base.messaging.homebase;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public class NetworkDataOutputStream extends DataOutputStream
{
    public NetworkDataOutputStream(OutputStream outputStream)
    {
        super(outputStream);
    }

    public void writeString(String str) throws IOException
    {
        writeUTF(str);
    }

    public void writeDate(java.util.Date date) throws IOException
    {
        if (date == null)
        {
            writeInt(-1);
        }
        else
        {
            // Milliseconds are divided down to whole seconds, so 1,500 ms is sent as 1 and reads
            // back as 1,000 ms; -1 is reserved for null.
            writeInt((int) (date.getTime() / 1000));
        }
    }
}
