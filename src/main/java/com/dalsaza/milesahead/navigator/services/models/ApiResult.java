/*
 * Holds a result made of a success flag, a message and an optional nested CopilotStatus. Gson maps
 * it to JSON, and it can travel as a Parcel. The package-visible Parcel constructor calls
 * readFromParcel, which is protected so that subclasses such as DestinationDetailsResult can
 * override it and read their own fields after these three. Writing and reading use the same order:
 * flag, message, status.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiResult implements Parcelable {

    @Expose @SerializedName("isSuccessful") private boolean isSuccessful;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("copilotStatus") private CopilotStatus copilotStatus;

    public ApiResult() {}

    ApiResult(Parcel input) {
        readFromParcel(input);
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public void setSuccessful(boolean successful) {
        isSuccessful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public CopilotStatus getCopilotStatus() {
        return copilotStatus;
    }

    public void setCopilotStatus(CopilotStatus copilotStatus) {
        this.copilotStatus = copilotStatus;
    }

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    protected void readFromParcel(Parcel input) {
        ClassLoader classLoader = getClass().getClassLoader();
        // booleans are stored as ints
        isSuccessful = input.readInt() != 0;
        message = input.readString();
        // readValue uses this class's loader to find CopilotStatus from the type information that
        // writeValue stored. A null status written on the other side comes back as null.
        copilotStatus = (CopilotStatus) input.readValue(classLoader);
    }

    public static final Parcelable.Creator<ApiResult> CREATOR
            = new Parcelable.Creator<ApiResult>() {
        public ApiResult createFromParcel(Parcel in) {
            return new ApiResult(in);
        }

        public ApiResult[] newArray(int size) {
            return new ApiResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // booleans are stored as ints
        dest.writeInt(isSuccessful ? 1 : 0);
        dest.writeString(message);
        // Subclasses append their own fields after this call returns, so these three fields always
        // come first in the Parcel.
        dest.writeValue(copilotStatus);
    }
}
