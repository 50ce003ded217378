package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * Usage response whose body is a single boolean.
 */
public class HomebaseUsageResponse extends HomebaseMessage
{
    private boolean _activeCustomer;

    public HomebaseUsageResponse()
    {
        super(HomebaseMessageType.UsageResponse);
    }

    @Override
    public String toString()
    {
        return "HomebaseUsageResponse [_activeCustomer=" + _activeCustomer + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the status of the customer
     * @return true if the customer is in good standing
     */
    public boolean isActiveCustomer()
    {
        return _activeCustomer;
    }

    /**
     * Sets the status of the customer
     * @param isActiveCustomer true if the customer is in good standing
     */
    public void setActiveCustomer(boolean isActiveCustomer)
    {
        _activeCustomer = isActiveCustomer;
    }

    /**
     * Writes the response content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the request to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        // Writes the header first, then the active-customer flag.
        super.stream(stream);
        stream.writeBoolean(_activeCustomer);
    }

    /**
     * Parses the response from the stream
     * @param stream An open stream to parse the response from
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        _activeCustomer = stream.readBoolean();
    }
    
}
