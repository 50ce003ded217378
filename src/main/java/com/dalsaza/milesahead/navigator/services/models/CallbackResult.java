/*
 * Holds seven fields: an action string, a stop id and stop name, two flags, an optional
 * CopilotStatus and a free-form extra string. It works both as a Gson JSON model, keyed by the
 * serialized names, and as a Parcelable. CREATOR builds instances through the package-visible
 * constructor, which delegates to readFromParcel. writeToParcel and readFromParcel must list the
 * seven fields in the same order (three strings, two flag ints, the status value, then extra),
 * because a Parcel carries no field names. Only the types of adjacent entries differ, so a
 * misordered read may silently mix up values instead of failing.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallbackResult implements Parcelable {

    /**
     * None of these fields has an initializer. A JSON payload that omits a key leaves the string
     * or status null and the flag false.
     */
    @Expose @SerializedName("action") private String action;
    @Expose @SerializedName("stopId") private String stopId;
    @Expose @SerializedName("stopName") private String stopName;
    @Expose @SerializedName("isDestination") private boolean isDestination;
    @Expose @SerializedName("isActivityFinished") private boolean isActivityFinished;
    @Expose @SerializedName("copilotStatus") private CopilotStatus copilotStatus;
    @Expose @SerializedName("extra") private String extra;

    public CallbackResult() {}

    CallbackResult(Parcel input) {
        readFromParcel(input);
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public boolean isDestination() {
        return isDestination;
    }

    public void setDestination(boolean destination) {
        isDestination = destination;
    }

    public boolean isActivityFinished() {
        return isActivityFinished;
    }

    public void setActivityFinished(boolean activityFinished) {
        isActivityFinished = activityFinished;
    }

    public CopilotStatus getCopilotStatus() {
        return copilotStatus;
    }

    public void setCopilotStatus(CopilotStatus copilotStatus) {
        this.copilotStatus = copilotStatus;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    protected void readFromParcel(Parcel input) {
        // This loader is what readValue uses to resolve the CopilotStatus class when it meets the
        // stored type information for the status.
        ClassLoader classLoader = getClass().getClassLoader();
        action = input.readString();
        stopId = input.readString();
        stopName = input.readString();
        // booleans are stored as ints
        isDestination = input.readInt() != 0;
        // Read straight after the destination flag. Any non-zero int counts as true here, not only
        // the 1 that writeToParcel emits.
        isActivityFinished = input.readInt() != 0;
        copilotStatus = (CopilotStatus) input.readValue(classLoader);
        extra = input.readString();
    }

    public static final Parcelable.Creator<CallbackResult> CREATOR
            = new Parcelable.Creator<CallbackResult>() {
        public CallbackResult createFromParcel(Parcel in) {
            return new CallbackResult(in);
        }

        public CallbackResult[] newArray(int size) {
            return new CallbackResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
        dest.writeString(stopId);
        dest.writeString(stopName);
        // booleans are stored as ints
        dest.writeInt(isDestination ? 1 : 0);
        dest.writeInt(isActivityFinished ? 1 : 0);
        // writeValue stores type information ahead of the status, so a null status round-trips as
        // null. extra is written after the status and must stay last on both sides.
        dest.writeValue(copilotStatus);
        dest.writeString(extra);
    }
}
