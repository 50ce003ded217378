/*
 * Extends ApiResult with three double values. The Parcel layout is the base fields first, followed
 * by the three doubles. CREATOR calls the Parcel constructor, which only calls super(input). The
 * ApiResult constructor then invokes readFromParcel, which is the override here because of dynamic
 * dispatch, so both the base fields and the doubles are read. writeToParcel likewise writes the
 * base fields through super before appending the doubles in the same order.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DestinationDetailsResult extends ApiResult {

    /**
     * These fields deliberately have no initializers. They are assigned during the superclass
     * constructor, and an initializer here would run afterwards and reset them to its value.
     */
    @Expose @SerializedName("minutesToDestination") private double minutesToDestination;
    @Expose @SerializedName("minutesOfTrafficDelay") private double minutesOfTrafficDelay;
    @Expose @SerializedName("milesToDestination") private double milesToDestination;

    @SuppressWarnings("unused")
    public DestinationDetailsResult() {}

    protected DestinationDetailsResult(Parcel input) {
        // This call ends up in the overriding readFromParcel below, so this constructor needs no
        // read of its own.
        super(input);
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

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    @Override
    public void readFromParcel(Parcel input) {
        // The base fields must come first, because ApiResult.writeToParcel puts them ahead of the
        // doubles.
        super.readFromParcel(input);
        minutesToDestination = input.readDouble();
        minutesOfTrafficDelay = input.readDouble();
        milesToDestination = input.readDouble();
    }

    public static final Parcelable.Creator<DestinationDetailsResult> CREATOR
            = new Parcelable.Creator<DestinationDetailsResult>() {
        public DestinationDetailsResult createFromParcel(Parcel in) {
            return new DestinationDetailsResult(in);
        }

        public DestinationDetailsResult[] newArray(int size) {
            return new DestinationDetailsResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The doubles follow the base fields and must keep this order, which matches the reads in
        // readFromParcel.
        super.writeToParcel(dest, flags);
        dest.writeDouble(minutesToDestination);
        dest.writeDouble(minutesOfTrafficDelay);
        dest.writeDouble(milesToDestination);
    }
}
