// Stand-in for the navigation app's SDK messaging bridge, a native library: neither the navigation app nor its native library is on this machine. Every call answers -1: not started, not connected, nothing activated.
package com.alk.sdk;

public final class AlkMsg
{
    private static final int NOT_AVAILABLE = -1;

    public static class LicenseStatus
    {
        public int lStatus;
        public int lActivated;
        public int lDaysRemaining;
        public int lError;
    }

    public enum EActivationOptions
    {
        ACTIVATE_OPT_OFFLINE_EPK,
        ACTIVATE_OPT_EXTEND_OFFLINE,
        ACTIVATE_OPT_RESET_OFFLINE
    }

    public enum ELicenseResponseType
    {
        License_Activation_Response,
        License_Deactivation_Response,
        License_Notification
    }

    public enum ConnEventType
    {
        CET_Connected
    }

    public static int Msg_StartUp(String callbackMethodName, String reserved, boolean b1, boolean b2, boolean b3, int i, Object callbackTarget) { return NOT_AVAILABLE; }
    public static int Msg_UpdateOptions(int identifier, boolean register, boolean b, String callbackMethodName, int i, Object callbackTarget) { return NOT_AVAILABLE; }
    public static int Msg_HasStarted() { return NOT_AVAILABLE; }
    public static int Msg_IsConnected() { return NOT_AVAILABLE; }
    public static int Msg_ConfigSetIntVal(String section, String key, int value) { return NOT_AVAILABLE; }
    public static int Msg_SendAppExit(int i1, int i2) { return NOT_AVAILABLE; }
    public static int Msg_SendGenericData(int i1, int i2, int i3, int i4) { return NOT_AVAILABLE; }

    public static int Msg_LicenseStatus(String key) { return NOT_AVAILABLE; }
    public static int Msg_GetLicenseStatus(long dataPtr, int infoType, LicenseStatus status) { return NOT_AVAILABLE; }
    public static int Msg_ActivateLicense(String key, int option) { return NOT_AVAILABLE; }
    public static int Msg_DeactivateLicense(String key, int option) { return NOT_AVAILABLE; }
    public static int Msg_GetLicenseNotification(long dataPtr, int infoType, int[] type, int[] error) { return NOT_AVAILABLE; }

    public static int Msg_RequestVersionInfo(int i1, int i2) { return NOT_AVAILABLE; }
    public static int Msg_GetVersionInfo(long dataPtr, int infoType, byte[] versionLabel, int versionLabelSize, byte[] priceLabel, int priceLabelSize,
            byte[] buildNumber, int buildNumberSize, byte[] databaseVersion, int databaseVersionSize) { return NOT_AVAILABLE; }

    public static int Msg_TripLoad(int i1, int i2, int i3) { return NOT_AVAILABLE; }
    public static int Msg_TripAddStopWithHouseNum(int tripHandle, String name, String s2, String s3, String s4, String s5, String s6, String s7,
            int lat, int lon, int i, String r1, String r2, String r3, int j) { return NOT_AVAILABLE; }
    public static int Msg_SendTrip(int tripHandle, int i1, int i2, int i3) { return NOT_AVAILABLE; }
    public static int Msg_ParserDelete(int handle) { return NOT_AVAILABLE; }
    public static int Msg_SendManagedRoute(String path, int complianceLevel, double cutoff) { return NOT_AVAILABLE; }
}
