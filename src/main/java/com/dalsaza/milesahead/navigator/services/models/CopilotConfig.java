/*
 * Holds two strings and two flags. Gson serializes them under the listed JSON keys, and they are
 * flattened into a Parcel to pass between Android components. readFromParcel and writeToParcel
 * keep the same order: a string, two ints for the flags, then a string. The flag accessors are
 * named hideStopSide and gpsLogging instead of following bean style. Gson reads and writes the
 * fields directly, so this naming does not change the JSON.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CopilotConfig implements Parcelable {

    @Expose @SerializedName("displayStopInfo") private String displayStopInfo;
    @Expose @SerializedName("hideStopSide") private boolean hideStopSide;
    @Expose @SerializedName("gpsLogging") private boolean gpsLogging;
    @Expose @SerializedName("unitsOfMeasure") private String unitsOfMeasure;

    @SuppressWarnings("unused")
    public CopilotConfig() {}

    private CopilotConfig(Parcel input) {
        readFromParcel(input);
    }

    public String getDisplayStopInfo() {
        return displayStopInfo;
    }

    public void setDisplayStopInfo(String displayStopInfo) {
        this.displayStopInfo = displayStopInfo;
    }

    public boolean hideStopSide() {
        return hideStopSide;
    }

    public void setHideStopSide(boolean hideStopSide) {
        this.hideStopSide = hideStopSide;
    }

    public boolean gpsLogging() {
        return gpsLogging;
    }

    public void setGpsLogging(boolean gpsLogging) {
        this.gpsLogging = gpsLogging;
    }

    public String getUnitsOfMeasure() {
        return unitsOfMeasure;
    }

    public void setUnitsOfMeasure(String unitsOfMeasure) {
        this.unitsOfMeasure = unitsOfMeasure;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    protected void readFromParcel(Parcel input) {
        // displayStopInfo and unitsOfMeasure are both strings. Swapping their read order would not
        // throw; it would silently exchange the two values.
        displayStopInfo = input.readString();
        // booleans are stored as ints
        hideStopSide = input.readInt() != 0;
        gpsLogging = input.readInt() != 0;
        unitsOfMeasure = input.readString();
    }

    public static final Parcelable.Creator<CopilotConfig> CREATOR
            = new Parcelable.Creator<CopilotConfig>() {
        public CopilotConfig createFromParcel(Parcel in) {
            return new CopilotConfig(in);
        }

        public CopilotConfig[] newArray(int size) {
            return new CopilotConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayStopInfo);
        // booleans are stored as ints
        dest.writeInt(hideStopSide ? 1 : 0);
        // Written as 1 or 0. The matching read treats any non-zero value as true.
        dest.writeInt(gpsLogging ? 1 : 0);
        dest.writeString(unitsOfMeasure);
    }
}
