package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.INetworkParsable;
import com.zenverix.mobile.base.messaging.homebase.INetworkStreamable;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * The MessageHeader class, which must be part of all other messages in the protocol
 *
 */
public class HomebaseMessageHeader implements INetworkStreamable, INetworkParsable
{
    private HomebaseMessageType _type;
    private int _id;

    /**
     * The types of mobile applications that can create messages
     */
    private enum MobileAppType
    {
        Unknown,
        Java,
        OnTrack,
        SmartPhone,
    }


    /**
     * Gets the type of message content
     * @return A MessageType instance
     */
    public HomebaseMessageType getType()
    {
        return _type;
    }

    /**
     * Sets the type of message content
     * @param type A MessageType instance
     */
    public void setType(HomebaseMessageType type)
    {
        _type = type;
    }

    /**
     * Gets the ID of the message
     * @return A int containing the message identifier (present in response messages created from the request)
     */
    public int getId()
    {
        return _id;
    }

    /**
     * Sets the ID of the message
     * @param id A int containing the message identifier (present in response messages created from the request)
     */
    public void setId(int id)
    {
        _id = id;
    }

    /**
     * Writes the message header content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the message to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream)
            throws IOException
    {
        // Writes the protocol code from toInteger, not the enum's ordinal.
        stream.writeInt(_type.toInteger());
        stream.writeInt(_id);
        // Always identifies the sender as SmartPhone, whatever the type of the original message.
        stream.writeInt(MobileAppType.SmartPhone.ordinal());
    }

    /**
     * Parses the message header from the stream
     * @param stream An open stream to parse the message from
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        int value = stream.readInt();
        // Any unknown code becomes Invalid, which the factory maps to null.
        _type = HomebaseMessageType.fromInteger(value);
        _id = stream.readInt();
    }
}
