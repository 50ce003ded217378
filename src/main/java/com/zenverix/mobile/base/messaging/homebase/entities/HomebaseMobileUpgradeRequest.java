package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * Upgrade request sent to Homebase. The wire body is three strings: client id, mobile version and
 * server version.
 */
public class HomebaseMobileUpgradeRequest extends HomebaseMessage
{
    private String _clientId = "";
    private String _mobileSoftwareVersion = "";
    private String _serverSoftwareVersion = "";

    public HomebaseMobileUpgradeRequest()
    {
        super(HomebaseMessageType.MobileUpgradeRequest);
    }

    @Override
    public String toString()
    {
        return "HomebaseMobileUpgradeRequest [_clientId=" + _clientId + ", _mobileSoftwareVersion=" //$NON-NLS-1$ //$NON-NLS-2$
                + _mobileSoftwareVersion + ", _serverSoftwareVersion=" + _serverSoftwareVersion + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Gets the client identifier, ie the phone's PIN number
     * @return A string containing the client identifier
     */
    public String getClientId()
    {
        return _clientId;
    }

    /**
     * Sets the client identifier, ie the phone's PIN number
     * @param clientId A string containing the client identifier
     */
    public void setClientId(String clientId)
    {
        _clientId = clientId;
    }

    /**
     * Gets the mobile application version
     * @return A string representing the version of the application (format x.y.z)
     */
    public String getMobileSoftwareVersion()
    {
        return _mobileSoftwareVersion;
    }

    /**
     * Sets the mobile application version
     * @param mobileSoftwareVersion A string representing the version of the application (format x.y.z)
     */
    public void setMobileSoftwareVersion(String mobileSoftwareVersion)
    {
        _mobileSoftwareVersion = mobileSoftwareVersion;
    }

    /**
     * Gets the server application version
     * @return A string representing the version of the server (format x.y.z)
     */
    public String getServerSoftwareVersion()
    {
        return _serverSoftwareVersion;
    }

    /**
     * Sets the server application version
     * @param serverSoftwareVersion A string representing the version of the server (format x.y.z)
     */
    public void setServerSoftwareVersion(String serverSoftwareVersion)
    {
        _serverSoftwareVersion = serverSoftwareVersion;
    }

    /**
     * Writes the request content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the request to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream) throws IOException
    {
        // The header goes first so the receiver can choose this class before reading the body.
        super.stream(stream);
        stream.writeString(_clientId);
        stream.writeString(_mobileSoftwareVersion);
        stream.writeString(_serverSoftwareVersion);
    }

    /**
     * Parses the request from the stream
     * @param stream An open stream to parse the request from
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void parse(NetworkDataInputStream stream) throws IOException
    {
        _clientId = stream.readString();
        _mobileSoftwareVersion = stream.readString();
        _serverSoftwareVersion = stream.readString();
    }
    
}
