package com.zenverix.mobile.base.messaging.entities;

/**
 * Sent when the mobile and server software versions do not match, carrying both versions.
 */
public class SoftwareVersionErrorMessage extends Message
{
    public final static String START_TAG = "SoftwareVersionErrorMessage";

    /**
     * Created up front and never replaced, so callers fill it in through the getter rather than a
     * setter.
     */
    private SoftwareVersionInfo _currentSoftwareVersion = new SoftwareVersionInfo();

    public SoftwareVersionErrorMessage()
    {
        super(MessageType.SoftwareVersionError);
    }

    public SoftwareVersionInfo getCurrentSoftwareVersion()
    {
        return _currentSoftwareVersion;
    }

    /**
     * An object representing the current software version of the mobile application and the server.
     */
    public static class SoftwareVersionInfo
    {
        private String _currentMobileVersion;
        private String _currentServerVersion;

        /**
         * Both versions start as empty strings, never null, until they are set.
         */
        public SoftwareVersionInfo()
        {
            _currentMobileVersion = "";
            _currentServerVersion = "";
        }

        /**
         * The current build version of the mobile application.
         * 
         * @return the current version of the mobile application
         */
        public String getCurrentMobileVersion()
        {
            return _currentMobileVersion;
        }

        public void setCurrentMobileVersion(String currentMobileVersion)
        {
            _currentMobileVersion = currentMobileVersion;
        }

        /**
         * The current version the server application
         * 
         * @return the current version the server application
         */
        public String getCurrentServerVersion()
        {
            return _currentServerVersion;
        }

        public void setCurrentServerVersion(String currentServerVersion)
        {
            _currentServerVersion = currentServerVersion;
        }
    }
}
