/*
 * Stores a latitude/longitude pair that Gson can map and that can be parcelled as two doubles.
 * parse turns text holding "geo:" into an instance. Double.MIN_VALUE in both fields means "no
 * coordinates", and isValid checks for it. parse and fromString return such an empty instance on
 * bad input instead of throwing a NumberFormatException.
 */
package com.dalsaza.milesahead.navigator.services.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UriGeo implements Parcelable{
    /**
     * Number of comma-separated parts parse accepts. Any other count yields the empty instance.
     */
    private final static int COORDINATES_SIZE = 2;
    public static final String PATTERN_GEO = "geo:";
    @Expose
    @SerializedName("latitude")
    private double latitude;
    @Expose
    @SerializedName("longitude")
    private double longitude;

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative one, so it acts as a
     * sentinel no real coordinate will hit.
     */
    public UriGeo() {
        latitude =  Double.MIN_VALUE;
        longitude =  Double.MIN_VALUE;
    }

    public UriGeo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private UriGeo (Parcel in){
        readFromParcel(in);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * True only if neither field is the sentinel. A real coordinate of 0.0, 0.0 still counts as
     * valid.
     */
    public boolean isValid() {
        return latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void readFromParcel(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Example: "geo:12.5,-3.25?z=17" gives "12.5,-3.25" once the text after '?' is cut, and splits
     * into two parts. Any text before "geo:" is ignored.
     */
    public static UriGeo parse(String uri){
        // Examples:
        // geo:<lat>, <lng>?z=17 ==> UriGeo(lat,lng)
        // geo:<lat> ==> UriGeo(MIN_VALUE,MIN_VALUE)
        int beginning = uri.indexOf(PATTERN_GEO);
        if(beginning != -1){
            String coordinates = uri.substring(beginning + PATTERN_GEO.length());
            int endOfCoordinates = coordinates.indexOf("?");
            if(endOfCoordinates != -1){
                coordinates = coordinates.substring(0,endOfCoordinates);
            }
            // Catches input such as "geo:?z=3", where nothing is left between the prefix and the
            // query.
            if(!coordinates.isEmpty()){
                // String.split drops trailing empty strings, so "1," yields one part and "1,2,3"
                // yields three. Both fall through to the empty instance.
                String[] geo = coordinates.split(",");
                if(geo.length == COORDINATES_SIZE){
                    return UriGeo.fromString(geo[0], geo[1]);
                }
            }
        }
        return new UriGeo();
    }

    /**
     * Double.parseDouble trims leading and trailing whitespace, so the space after the comma in
     * "<lat>, <lng>" still parses.
     */
    public static UriGeo fromString(String latitude, String longitude){
        try{
            double lat = Double.parseDouble(latitude);
            double lng = Double.parseDouble(longitude);
            return new UriGeo(lat,lng);
        }catch (NumberFormatException nf) {
            return new UriGeo();
        }
    }

    /**
     * Rebuilds instances through the private Parcel constructor, which reads latitude then
     * longitude in the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<UriGeo> CREATOR = new Parcelable.Creator<UriGeo>() {
        @Override
        public UriGeo createFromParcel(Parcel source) {
            return new UriGeo(source);
        }

        @Override
        public UriGeo[] newArray(int size) {
            return new UriGeo[size];
        }
    };

}
