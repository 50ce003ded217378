package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * Upgrade response whose body is a single string: the upgrade URL, which defaults to "".
 */
public class HomebaseMobileUpgradeResponse extends HomebaseMessage
{
    private String _mobileUpgradeUrl = "";

    public HomebaseMobileUpgradeResponse()
    {
        super(HomebaseMessageType.MobileUpgradeResponse);
    }

    @Override
    public String toString()
    {
        return "HomebaseMobileUpgradeResponse [_mobileUpgradeUrl=" + _mobileUpgradeUrl + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the URL where an upgrade is available
     * @return A string containing the full URL of the upgrade, inc. protocol prefix
     */
    public String getMobileUpgradeUrl()
    {
        return _mobileUpgradeUrl;
    }

    /**
     * Sets the URL where an upgrade is available
     * @param mobileUpgradeUrl A string containing the full URL of the upgrade, inc. protocol prefix
     */
    public void setMobileUpgradeUrl(String mobileUpgradeUrl)
    {
        _mobileUpgradeUrl = mobileUpgradeUrl;
    }

    /**
     * Writes the response content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the request to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        // The header is written before the URL, the same as for every other message.
        super.stream(stream);
        stream.writeString(_mobileUpgradeUrl);
    }

    /**
     * Parses the response from the stream
     * @param stream An open stream to parse the response from
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        _mobileUpgradeUrl = stream.readString();
    }

}
