package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.INetworkParsable;
import com.zenverix.mobile.base.messaging.homebase.INetworkStreamable;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * The major Homebase class, from which all derived messages must originate
 *
 */
public abstract class HomebaseMessage implements INetworkStreamable, INetworkParsable
{
    private HomebaseMessageHeader _header;

    /**
     * Creates a Message instance, with type specified
     * @param type The type of the new message (from the allowed list in the protocol)
     */
    public HomebaseMessage(HomebaseMessageType type)
    {
        // Every message starts with a header of its own type. The id defaults to 0 until setId is
        // called.
        _header = new HomebaseMessageHeader();
        _header.setType(type);
    }

    /**
     * Gets the header instance specific to this message
     * @return A MessageHeader instance
     */
    public HomebaseMessageHeader getHeader()
    {
        return _header;
    }

    /**
     * Sets the header instance specific to this message
     * @param header A MessageHeader instance
     */
    public void setHeader(HomebaseMessageHeader header)
    {
        _header = header;
    }

    /**
     * Gets the type of message
     * @return A HomebaseMessageType value, or Invalid if there is no header
     */
    public HomebaseMessageType getType()
    {
        // setHeader can leave the header null. This check guards getType, but stream would still
        // fail on a null header.
        if (_header == null)
        {
            return HomebaseMessageType.Invalid;
        }
        return _header.getType();
    }

    public abstract void parse(NetworkDataInputStream stream) throws IOException;

    @Override
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        // Subclasses must call this before writing their own fields so that the header prefixes
        // the body.
        _header.stream(stream);
    }
}
