/*
 * Holds a truck id and a driver id as strings. Gson maps them to JSON under the serialized names,
 * and they travel as a Parcel. writeToParcel and readFromParcel handle the two strings in the same
 * order, and CREATOR rebuilds instances through the private constructor.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FleetPortalConfig implements Parcelable {

    /**
     * Empty-string defaults apply only on the no-arg path, including Gson, which uses that
     * constructor. A null set through a setter is written and read back as null.
     */
    @Expose @SerializedName("truckId") private String truckId = "";
    @Expose @SerializedName("driverId") private String driverId = "";

    @SuppressWarnings("unused")
    public FleetPortalConfig() {}

    private FleetPortalConfig(Parcel input) {
        readFromParcel(input);
    }

    public String getTruckId() {
        return truckId;
    }

    public void setTruckId(String truckId) {
        this.truckId = truckId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    public void readFromParcel(Parcel input) {
        // Both fields are strings, so reading them in a different order from writeToParcel would
        // silently swap the truck and driver ids.
        truckId = input.readString();
        driverId = input.readString();
    }

    public static final Parcelable.Creator<FleetPortalConfig> CREATOR
            = new Parcelable.Creator<FleetPortalConfig>() {
        public FleetPortalConfig createFromParcel(Parcel in) {
            return new FleetPortalConfig(in);
        }

        public FleetPortalConfig[] newArray(int size) {
            return new FleetPortalConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(truckId);
        dest.writeString(driverId);
    }
}
