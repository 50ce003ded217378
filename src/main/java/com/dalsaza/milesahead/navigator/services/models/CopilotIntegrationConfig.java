/*
 * Holds a group of integration settings: three strings, five flags, a regions string and an int.
 * It is used as a Gson JSON model and as a Parcelable. Field initializers supply the defaults.
 * Gson creates instances through the public no-arg constructor, so any key missing from the JSON
 * keeps its default, not null or false. CREATOR instead goes through the private Parcel
 * constructor. That constructor overwrites every field from the Parcel, so the defaults matter
 * only on the JSON and no-arg paths.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CopilotIntegrationConfig implements Parcelable {

    /**
     * The strings start empty rather than null. A setter or a Parcel can still put null here,
     * because writeString and readString carry null through.
     */
    @Expose @SerializedName("deviceId") private String deviceId = "";
    @Expose @SerializedName("tenantId") private String tenantId = "";
    @Expose @SerializedName("appName") private String appName = "";
    @Expose @SerializedName("isCopilotEnabled") private boolean isCopilotEnabled = false;
    @Expose @SerializedName("isTerrestrialMapDownloadEnabled") private boolean isTerrestrialMapDownloadEnabled = false;
    @Expose @SerializedName("isTelematicsMapDownloadEnabled") private boolean isTelematicsMapDownloadEnabled = false;
    /**
     * Unlike the three flags above, this one and useOT1RoutingProfile default to true. A config
     * built from JSON that omits either key therefore has it switched on.
     */
    @Expose @SerializedName("isAllowAutomaticMapUpgradesEnabled") private boolean isAllowAutomaticMapUpgradesEnabled = true;
    @Expose @SerializedName("copilotUSACANMapDataRegions") private String copilotUSACANMapDataRegions = "";
    @Expose @SerializedName("useOT1RoutingProfile") private boolean useOT1RoutingProfile = true;
    /**
     * No initializer, so this defaults to 0. It is stored and parcelled as a raw int with no
     * scaling in this class.
     */
    @Expose @SerializedName("arrivedStopDistHundredths") private int arrivedStopDistHundredths;

    public CopilotIntegrationConfig() {}

    private CopilotIntegrationConfig(Parcel input) {
        // The field initializers have already run when this body executes, so every value read
        // from the Parcel replaces its default.
        readFromParcel(input);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isCopilotEnabled() {
        return isCopilotEnabled;
    }

    public void setCopilotEnabled(boolean copilotEnabled) {
        isCopilotEnabled = copilotEnabled;
    }

    public boolean isTerrestrialMapDownloadEnabled() {
        return isTerrestrialMapDownloadEnabled;
    }

    public void setTerrestrialMapDownloadEnabled(boolean terrestrialMapDownloadEnabled) {
        isTerrestrialMapDownloadEnabled = terrestrialMapDownloadEnabled;
    }

    public boolean isTelematicsMapDownloadEnabled() {
        return isTelematicsMapDownloadEnabled;
    }

    public void setTelematicsMapDownloadEnabled(boolean telematicsMapDownloadEnabled) {
        isTelematicsMapDownloadEnabled = telematicsMapDownloadEnabled;
    }

    public boolean isAllowAutomaticMapUpgradesEnabled() {
        return isAllowAutomaticMapUpgradesEnabled;
    }

    public void setAllowAutomaticMapUpgradesEnabled(boolean allowAutomaticMapUpgradesEnabled) {
        isAllowAutomaticMapUpgradesEnabled = allowAutomaticMapUpgradesEnabled;
    }

    public String getCopilotUSACANMapDataRegions() {
        return copilotUSACANMapDataRegions;
    }

    public void setCopilotUSACANMapDataRegions(String copilotUSACANMapDataRegions) {
        this.copilotUSACANMapDataRegions = copilotUSACANMapDataRegions;
    }

    public boolean useOT1RoutingProfile() {
        return useOT1RoutingProfile;
    }

    public void setUseOT1RoutingProfile(boolean useOT1RoutingProfile) {
        this.useOT1RoutingProfile = useOT1RoutingProfile;
    }

    public int getArrivedStopDistHundredths() {
        return arrivedStopDistHundredths;
    }

    public void setArrivedStopDistHundredths(int arrivedStopDistHundredths) {
        this.arrivedStopDistHundredths = arrivedStopDistHundredths;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    public void readFromParcel(Parcel input) {
        // The order must match writeToParcel exactly: three strings, four flag ints, the regions
        // string, one more flag int, then the plain int. Adding a field means inserting it at the
        // same position in both methods.
        deviceId = input.readString();
        tenantId = input.readString();
        appName = input.readString();
        // booleans are stored as ints
        isCopilotEnabled = input.readInt() != 0;
        isTerrestrialMapDownloadEnabled = input.readInt() != 0;
        isTelematicsMapDownloadEnabled = input.readInt() != 0;
        isAllowAutomaticMapUpgradesEnabled = input.readInt() != 0;
        copilotUSACANMapDataRegions = input.readString();
        useOT1RoutingProfile = input.readInt() != 0;
        // Read as a plain int, not through the non-zero test used for the flags, so the exact
        // written value comes back.
        arrivedStopDistHundredths = input.readInt();
    }

    public static final Parcelable.Creator<CopilotIntegrationConfig> CREATOR
            = new Parcelable.Creator<CopilotIntegrationConfig>() {
        public CopilotIntegrationConfig createFromParcel(Parcel in) {
            return new CopilotIntegrationConfig(in);
        }

        public CopilotIntegrationConfig[] newArray(int size) {
            return new CopilotIntegrationConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so this sequence alone defines the layout that
        // readFromParcel expects.
        dest.writeString(deviceId);
        dest.writeString(tenantId);
        dest.writeString(appName);
        // booleans are stored as ints
        dest.writeInt(isCopilotEnabled ? 1 : 0);
        dest.writeInt(isTerrestrialMapDownloadEnabled ? 1 : 0);
        dest.writeInt(isTelematicsMapDownloadEnabled ? 1 : 0);
        dest.writeInt(isAllowAutomaticMapUpgradesEnabled ? 1 : 0);
        dest.writeString(copilotUSACANMapDataRegions);
        dest.writeInt(useOT1RoutingProfile ? 1 : 0);
        // The last entry in the layout; it must stay last so that it lines up with the final read.
        dest.writeInt(arrivedStopDistHundredths);
    }
}
