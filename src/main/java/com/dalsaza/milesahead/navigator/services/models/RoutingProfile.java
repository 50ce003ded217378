/*
 * Holds a truck's size and weight limits and its route preferences as a mutable bean, with every
 * field set to a starting value, and maps each field to JSON under its @SerializedName key. It
 * also implements Parcelable. writeToParcel flattens the fields in one fixed order, and
 * readFromParcel reads them back in that same order. CREATOR rebuilds instances through the
 * protected Parcel constructor. The Parcel holds no field names, so the two methods must list the
 * same types in the same order.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The parcel order differs from the declaration order: length comes before width, height and
 * weight. Any new field must be added at the same position in both readFromParcel and
 * writeToParcel.
 */
public class RoutingProfile implements Parcelable {

    @Expose
    @SerializedName("truckWidth")
    private int truckWidth = 102;

    @Expose
    @SerializedName("truckHeight")
    private int truckHeight = 162;

    @Expose
    @SerializedName("truckWeight")
    private int truckWeight = 80000;

    @Expose
    @SerializedName("truckLength")
    private int truckLength = 636;

    @Expose
    @SerializedName("truckMaxWeightPerAxle")
    private int truckMaxWeightPerAxle = 34000;

    /**
     * The option fields are plain strings. No setter checks them, so any value, including null, is
     * stored and goes unchanged into JSON and the Parcel.
     */
    @Expose
    @SerializedName("routingType")
    private String routingType = "QUICKEST";

    @Expose
    @SerializedName("tollRoadUsage")
    private String tollRoadUsage = "NO_RESTRICTION";

    @Expose
    @SerializedName("avoidFerries")
    private boolean avoidFerries = true;

    @Expose
    @SerializedName("internationalBordersOpen")
    private boolean internationalBordersOpen = true;

    @Expose
    @SerializedName("favorStateAndNationalNetwork")
    private boolean favorStateAndNationalNetwork = true;

    @Expose
    @SerializedName("displayRoadRestrictionOnMap")
    private String displayRoadRestrictionOnMap = "BASED_ON_PROFILE";

    /**
     * Starts at zero, and only callers of the getter decide what zero means.
     */
    @Expose
    @SerializedName("elevationDiscouragedAbove")
    private int elevationDiscouragedAbove = 0;

    @Expose
    @SerializedName("governorSpeedLimit")
    private int governorSpeedLimit = 0;

    @Expose
    @SerializedName("vehicleType")
    private String vehicleType = "TRUCK_HEAVY_DUTY";

    @Expose
    @SerializedName("hazmatType")
    private String hazmatType = "NONE";

    /**
     * Gson uses this no-arg constructor when one exists, so any key missing from the JSON keeps
     * the initializer value declared above.
     */
    public RoutingProfile() {
        super();
    }

    /**
     * The field initializers run first, then readFromParcel overwrites every field, so no default
     * survives unparcelling.
     */
    protected RoutingProfile(Parcel in) {
        readFromParcel(in);
    }

    public int getTruckLength() {
        return truckLength;
    }

    public void setTruckLength(int truckLength) {
        this.truckLength = truckLength;
    }

    public int getTruckWidth() {
        return truckWidth;
    }

    public void setTruckWidth(int truckWidth) {
        this.truckWidth = truckWidth;
    }

    public int getTruckHeight() {
        return truckHeight;
    }

    public void setTruckHeight(int truckHeight) {
        this.truckHeight = truckHeight;
    }

    public int getTruckWeight() {
        return truckWeight;
    }

    public void setTruckWeight(int truckWeight) {
        this.truckWeight = truckWeight;
    }

    public int getTruckMaxWeightPerAxle() {
        return truckMaxWeightPerAxle;
    }

    public void setTruckMaxWeightPerAxle(int truckMaxWeightPerAxle) {
        this.truckMaxWeightPerAxle = truckMaxWeightPerAxle;
    }

    public String getHazmatType() {
        return hazmatType;
    }

    public void setHazmatType(String hazmatType) {
        this.hazmatType = hazmatType;
    }

    public String getRoutingType() {
        return routingType;
    }

    public void setRoutingType(String routingType) {
        this.routingType = routingType;
    }

    public String getTollRoadUsage() {
        return tollRoadUsage;
    }

    public void setTollRoadUsage(String tollRoadUsage) {
        this.tollRoadUsage = tollRoadUsage;
    }

    public boolean isAvoidFerries() {
        return avoidFerries;
    }

    public void setAvoidFerries(boolean avoidFerries) {
        this.avoidFerries = avoidFerries;
    }

    public boolean isInternationalBordersOpen() {
        return internationalBordersOpen;
    }

    public void setInternationalBordersOpen(boolean internationalBordersOpen) {
        this.internationalBordersOpen = internationalBordersOpen;
    }

    public boolean isFavorStateAndNationalNetwork() {
        return favorStateAndNationalNetwork;
    }

    public void setFavorStateAndNationalNetwork(boolean favorStateAndNationalNetwork) {
        this.favorStateAndNationalNetwork = favorStateAndNationalNetwork;
    }

    public String getDisplayRoadRestrictionOnMap() {
        return displayRoadRestrictionOnMap;
    }

    public void setDisplayRoadRestrictionOnMap(String displayRoadRestrictionOnMap) {
        this.displayRoadRestrictionOnMap = displayRoadRestrictionOnMap;
    }

    public int getElevationDiscouragedAbove() {
        return elevationDiscouragedAbove;
    }

    public void setElevationDiscouragedAbove(int elevationDiscouragedAbove) {
        this.elevationDiscouragedAbove = elevationDiscouragedAbove;
    }

    public int getGovernorSpeedLimit() {
        return governorSpeedLimit;
    }

    public void setGovernorSpeedLimit(int governorSpeedLimit) {
        this.governorSpeedLimit = governorSpeedLimit;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * Returns zero because the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror writeToParcel call for call. Swapping two reads of the same type would silently
     * put values in the wrong fields instead of failing. It is protected so a subclass can extend
     * it.
     */
    protected void readFromParcel(Parcel in) {
        this.truckLength = in.readInt();
        this.truckWidth = in.readInt();
        this.truckHeight = in.readInt();
        this.truckWeight = in.readInt();
        this.truckMaxWeightPerAxle = in.readInt();
        // writeString accepts null, so readString can hand back null here for any of the string
        // options.
        this.routingType = in.readString();
        this.tollRoadUsage = in.readString();
        // Decodes the 1/0 int written for each boolean: 1 gives true, 0 gives false, and any other
        // non-zero value would also give true.
        this.avoidFerries = in.readInt() != 0;
        this.internationalBordersOpen = in.readInt() != 0;
        this.favorStateAndNationalNetwork = in.readInt() != 0;
        this.displayRoadRestrictionOnMap = in.readString();
        this.elevationDiscouragedAbove = in.readInt();
        this.governorSpeedLimit = in.readInt();
        this.vehicleType = in.readString();
        this.hazmatType = in.readString();
    }

    /**
     * The flags argument is ignored because every field is a primitive or a String.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.truckLength);
        dest.writeInt(this.truckWidth);
        dest.writeInt(this.truckHeight);
        dest.writeInt(this.truckWeight);
        dest.writeInt(this.truckMaxWeightPerAxle);
        dest.writeString(this.routingType);
        dest.writeString(this.tollRoadUsage);
        // The booleans go out as ints, one int each, which is what the `!= 0` reads expect.
        dest.writeInt(this.avoidFerries ? 1 : 0);
        dest.writeInt(this.internationalBordersOpen ? 1 : 0);
        dest.writeInt(this.favorStateAndNationalNetwork ? 1 : 0);
        dest.writeString(this.displayRoadRestrictionOnMap);
        dest.writeInt(this.elevationDiscouragedAbove);
        dest.writeInt(this.governorSpeedLimit);
        dest.writeString(this.vehicleType);
        dest.writeString(this.hazmatType);
    }

    /**
     * Android looks up this static field by name to unparcel the class. newArray only allocates a
     * slot array filled with nulls.
     */
    public static final Parcelable.Creator<RoutingProfile> CREATOR = new Parcelable.Creator<RoutingProfile>() {
        @Override
        public RoutingProfile createFromParcel(Parcel source) {
            return new RoutingProfile(source);
        }

        @Override
        public RoutingProfile[] newArray(int size) {
            return new RoutingProfile[size];
        }
    };
}
