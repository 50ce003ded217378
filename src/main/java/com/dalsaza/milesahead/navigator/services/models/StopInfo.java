/*
 * Carries one stop's coordinates, name and address over two transports. Gson maps the four fields
 * to their @SerializedName keys, and the @Expose marks make them visible to a Gson that requires
 * them. Android's Parcelable support carries the same fields between components. CREATOR builds
 * each instance through the private constructor, which delegates to readFromParcel, so parcel
 * reads go through one method.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One stop or waypoint sent to the navigator; lat and lon are in radians. The parcel layout is
 * lat, lon, stopName, address, and both methods must keep that sequence.
 */
public class StopInfo implements Parcelable {

    @Expose @SerializedName("lat") private double lat;
    @Expose @SerializedName("lon") private double lon;
    @Expose @SerializedName("stopName") private String stopName;
    @Expose @SerializedName("address") private String address;

    /**
     * Leaves lat and lon at 0.0 and both strings null until the setters or readFromParcel fill
     * them.
     */
    public StopInfo() {}

    private StopInfo(Parcel input) {
        readFromParcel(input);
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    public void readFromParcel(Parcel input) {
        // A Parcel carries no field names, so a read order that differs from writeToParcel would
        // put every later value in the wrong field.
        lat = input.readDouble();
        lon = input.readDouble();
        stopName = input.readString();
        address = input.readString();
    }

    public static final Parcelable.Creator<StopInfo> CREATOR
            = new Parcelable.Creator<StopInfo>() {
        public StopInfo createFromParcel(Parcel in) {
            return new StopInfo(in);
        }

        public StopInfo[] newArray(int size) {
            return new StopInfo[size];
        }
    };

    /**
     * Nothing written here is a file descriptor, so the content flags are 0.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        // writeString records a null and readString returns it as null, so an unset name or
        // address survives the round trip.
        dest.writeString(stopName);
        dest.writeString(address);
    }
}
