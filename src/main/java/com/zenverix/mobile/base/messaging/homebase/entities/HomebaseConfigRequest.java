package com.zenverix.mobile.base.messaging.homebase.entities;

import com.zenverix.mobile.base.messaging.homebase.NetworkDataInputStream;
import com.zenverix.mobile.base.messaging.homebase.NetworkDataOutputStream;

import java.io.IOException;

/**
 * Configuration request sent to Homebase. On the wire it is the message header, then four strings
 * in a fixed order: client id, mobile software version, phone model and info.
 */
public class HomebaseConfigRequest extends HomebaseMessage
{
    private String _clientId = "";
    private String _mobileSoftwareVersion = "";
    /**
     * The phone model starts with this preset value, so the field is sent even when the caller
     * never sets it.
     */
    private String _phoneModel = "AMX";
    private String _info = "";

    public HomebaseConfigRequest()
    {
        super(HomebaseMessageType.ConfigurationRequest);
    }

    @Override
    public String toString()
    {
        return "HomebaseConfigRequest [_clientId=" + _clientId + ", _mobileSoftwareVersion=" + _mobileSoftwareVersion + ", _phoneModel=" + _phoneModel + ", _info=" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                + _info + "]"; //$NON-NLS-1$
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
     * Gets the phone's model
     * @return A string representing the phone model
     */
    public String getPhoneModel()
    {
        return _phoneModel;
    }

    /**
     * Sets the phone's model
     * @param phoneModel A string representing the phone model
     */
    public void setPhoneModel(String phoneModel)
    {
        _phoneModel = phoneModel;
    }

    /**
     * Gets the info field of the request
     * @return A string containing the info
     */
    public String getInfo()
    {
        return _info;
    }

    /**
     * Sets the info field of the request
     * @param info A string containing the info
     */
    public void setInfo(String info)
    {
        _info = info;
    }

    /**
     * Writes the request content into a stream, according to the Rulefile protocol
     * @param stream An open stream to write the request to
     * @throws IOException Thrown if there is a communications failure
     */
    @Override
    public void stream(NetworkDataOutputStream stream)
            throws IOException
    {
        // The header must go first. The receiver reads the header to learn the type before it
        // hands the body to this class's parse.
        super.stream(stream);
        stream.writeString(_clientId);
        stream.writeString(_mobileSoftwareVersion);
        stream.writeString(_phoneModel);
        stream.writeString(_info);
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
        _phoneModel = stream.readString();
        _info = stream.readString();
    }
    
}
