package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.INetworkParsable;
import com.zenverix.mobile.base.messaging.homebase.INetworkStreamable;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * The TransportHeader class, which must be part of all other transports in the protocol
 *
 */
public class HomebaseTransportHeader implements INetworkStreamable, INetworkParsable
{
    private int _tripId;
    private int _size;
    private short _phoneNumber;
    private short _protocol;

    /**
     * This is static, so one value is shared by every instance and thread. It is also not included
     * in stream or parse.
     */
    private static int _length;

    /**
     * Get the length property, for use when splitting packets
     * @return Length of the packet
     */
    public static int getLength()
    {
        return _length;
    }

    /**
     * Sets the length property, for use when constructing packets
     * @param length Length of the packet
     */
    public static void setLength(int length)
    {
        _length = length;
    }

    /**
     * Get the size property, for use when splitting packets
     * @return Size of the packet
     */
    public int getSize()
    {
        return _size;
    }

    /**
     * Sets the size property, for use when constructing packets
     * @param size Size of the packet
     */
    public void setSize(int size)
    {
        _size = size;
    }

    /**
     * Get the trip identifier of the packet, usually 0
     * @return Trip identifier of the packet
     */
    public int getTripId()
    {
        return _tripId;
    }

    /**
     * Set the trip identifier of the packet, usually 0
     * @param tripId Trip identifier of the packet
     */
    public void setTripId(int tripId)
    {
        _tripId = tripId;
    }

    /**
     * Get the communications protocol used for the packet contents
     * @return Protocol identifier
     */
    public short getProtocol()
    {
        return _protocol;
    }

    /**
     * Set the communications protocol used for the packet contents
     * @param protocol Protocol identifier
     */
    public void setProtocol(short protocol)
    {
        _protocol = protocol;
    }

    /**
     * Get the phone number, usually 0
     * @return Phone number
     */
    public short getPhoneNumber()
    {
        return _phoneNumber;
    }

    /**
     * Set the phone number, usually 0
     * @param phoneNumber a short of the trip's phone number
     */
    public void setPhoneNumber(short phoneNumber)
    {
        _phoneNumber = phoneNumber;
    }

    /**
     * Writes the message header content into a stream, according to the Transport protocol
     * @param stream An open stream to write the message to
     * @throws IOException Thrown if there is a communications failure
     */
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        stream.writeInt(_tripId);
        stream.writeInt(_size);
        stream.writeShort(_phoneNumber);
        stream.writeShort(_protocol);
    }

    /**
     * Fills the fields in the same order that stream writes them.
     */
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        _tripId = stream.readInt();
        _size = stream.readInt();
        _phoneNumber = stream.readShort();
        _protocol = stream.readShort();
    }
}
