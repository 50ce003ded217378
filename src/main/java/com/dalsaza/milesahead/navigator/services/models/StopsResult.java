/*
 * Extends ApiResult with three doubles for time, traffic delay and distance to the destination,
 * mapped to JSON by the same Gson annotations. In the Parcel, ApiResult's own data is written
 * first through the super call, followed by the three doubles in declaration order. readFromParcel
 * reads them back in that same order.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StopsResult extends ApiResult {

    @Expose
    @SerializedName("minutesToDestination")
    private double minutesToDestination;

    @Expose
    @SerializedName("minutesOfTrafficDelay")
    private double minutesOfTrafficDelay;

    @Expose
    @SerializedName("milesToDestination")
    private double milesToDestination;

    public StopsResult() {
        super();
    }

    /**
     * readFromParcel is overridden, so this call runs the override below, which fills the
     * ApiResult part before the three doubles.
     */
    protected StopsResult(Parcel in) {
        readFromParcel(in);
    }

    public double getMinutesToDestination() {
        return minutesToDestination;
    }

    public void setMinutesToDestination(double minutesToDestination) {
        this.minutesToDestination = minutesToDestination;
    }

    public double getMinutesOfTrafficDelay() {
        return minutesOfTrafficDelay;
    }

    public void setMinutesOfTrafficDelay(double minutesOfTrafficDelay) {
        this.minutesOfTrafficDelay = minutesOfTrafficDelay;
    }

    public double getMilesToDestination() {
        return milesToDestination;
    }

    public void setMilesToDestination(double milesToDestination) {
        this.milesToDestination = milesToDestination;
    }

    /**
     * The super call has to come first because writeToParcel puts the superclass data ahead of the
     * doubles. Moving it would shift every value read.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.minutesToDestination = in.readDouble();
        this.minutesOfTrafficDelay = in.readDouble();
        this.milesToDestination = in.readDouble();
    }

    /**
     * The three doubles follow the parent's data and keep the order readFromParcel expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(this.minutesToDestination);
        dest.writeDouble(this.minutesOfTrafficDelay);
        dest.writeDouble(this.milesToDestination);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This class declares its own CREATOR, so unparcelling through it builds a StopsResult and
     * restores the three doubles.
     */
    public static final Parcelable.Creator<StopsResult> CREATOR = new Parcelable.Creator<StopsResult>() {
        @Override
        public StopsResult createFromParcel(Parcel source) {
            return new StopsResult(source);
        }

        @Override
        public StopsResult[] newArray(int size) {
            return new StopsResult[size];
        }
    };
}
