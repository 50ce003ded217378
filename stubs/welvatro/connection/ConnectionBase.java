// Stand-in for the welvatro label printer SDK: no such printer is reachable from this machine. Connections fail to open.
package welvatro.connection;

import java.io.IOException;

public abstract class ConnectionBase
{
    protected boolean m_IsOpen = false;

    public abstract void open() throws IOException;

    public void close()
    {
        m_IsOpen = false;
    }

    public boolean getIsOpen()
    {
        return m_IsOpen;
    }

    public void write(byte[] data)
    {
        write(data, 0, data.length);
    }

    public void write(String data)
    {
        write(data.getBytes());
    }

    public void write(byte[] data, int offset, int length)
    {
        throw new IllegalStateException("Connection is not open");
    }

    public void clearReadBuffer()
    {
    }

    public String read(String terminator, int timeout) throws IOException
    {
        throw new IOException("Connection is not open");
    }
}
