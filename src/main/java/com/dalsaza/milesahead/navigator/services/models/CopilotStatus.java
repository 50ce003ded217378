/*
 * Holds two flags. Gson maps them to JSON, and ApiResult and CallbackResult nest this object
 * inside their own Parcels through writeValue and readValue. Its Parcel form is just two ints,
 * written and read in the same order.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CopilotStatus implements Parcelable {

    @Expose @SerializedName("isActive") private boolean isActive;
    @Expose @SerializedName("isReadyToAddStops") private boolean isReadyToAddStops;

    /**
     * With no initializers, an instance built here or from JSON without these keys reports both
     * flags as false.
     */
    @SuppressWarnings("unused")
    public CopilotStatus() {}

    private CopilotStatus(Parcel input) {
        readFromParcel(input);
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isReadyToAddStops() {
        return isReadyToAddStops;
    }

    public void setReadyToAddStops(boolean readyToAddStops) {
        isReadyToAddStops = readyToAddStops;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    protected void readFromParcel(Parcel input) {
        // booleans are stored as ints
        isActive = input.readInt() != 0;
        // Read second, matching the order of writeToParcel. Any non-zero int is taken as true.
        isReadyToAddStops = input.readInt() != 0;
    }

    public static final Parcelable.Creator<CopilotStatus> CREATOR
            = new Parcelable.Creator<CopilotStatus>() {
        public CopilotStatus createFromParcel(Parcel in) {
            return new CopilotStatus(in);
        }

        public CopilotStatus[] newArray(int size) {
            return new CopilotStatus[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Each flag becomes 1 or 0. Callers embedding this object rely on exactly these two ints
        // being consumed when it is read back.
        dest.writeInt(isActive ? 1 : 0);
        dest.writeInt(isReadyToAddStops ? 1 : 0);
    }
}
