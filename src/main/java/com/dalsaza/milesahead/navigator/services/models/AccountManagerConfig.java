/*
 * Holds a device id and a tenant id. Gson maps them to and from JSON under the serialized names,
 * and Android can pass them between components as a Parcel. writeToParcel writes the two strings,
 * and CREATOR rebuilds an instance through the private constructor, which reads them back in the
 * same order.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountManagerConfig implements Parcelable {

    @Expose @SerializedName("deviceId") private String deviceId;
    @Expose @SerializedName("tenantId") private String tenantId;

    /**
     * With no field initializers, both ids stay null until they are set or filled from JSON or a
     * Parcel.
     */
    @SuppressWarnings("unused")
    public AccountManagerConfig() {}

    private AccountManagerConfig(Parcel input) {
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

    /////////////////////////////////////////////////////////////////
    // parcelization
    /////////////////////////////////////////////////////////////////

    public void readFromParcel(Parcel input) {
        // Must read in the same order writeToParcel writes. Both fields are strings, so swapping
        // the order would not fail; it would silently exchange the two ids.
        deviceId = input.readString();
        tenantId = input.readString();
    }

    public static final Parcelable.Creator<AccountManagerConfig> CREATOR
            = new Parcelable.Creator<AccountManagerConfig>() {
        public AccountManagerConfig createFromParcel(Parcel in) {
            return new AccountManagerConfig(in);
        }

        public AccountManagerConfig[] newArray(int size) {
            return new AccountManagerConfig[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(tenantId);
    }
}
