package com.zenverix.mobile.amx.util;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.SpatialConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/* Builder for creating geo URIs that dictate map app behavior for handling geo URIs. */
public class GeoUriBuilder
{
    private static final String SCHEME = "geo";

    private double _latitude;
    private double _longitude;
    private String _query;
    /**
     * Zero means unset; build() then omits the zoom parameter.
     */
    private int _zoom;

    public GeoUriBuilder()
    { }

    /* Sets the coordinate to be used in the geo URI. */
    public GeoUriBuilder setCoordinate(Coordinate coordinate)
    {
        if (coordinate == null)
            throw new IllegalArgumentException("coordinate cannot be null");

        // Coordinate values are divided by 1e6 to give degrees, e.g. 40123456 becomes 40.123456.
        return setCoordinate(coordinate.getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor, coordinate.getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor);
    }

    /* Sets the coordinate to be used in the geo URI. */
    public GeoUriBuilder setCoordinate(Location location)
    {
        if (location == null)
            throw new IllegalArgumentException("location cannot be null");

        return setCoordinate(location.getLatitude(), location.getLongitude());
    }

    /* Sets the coordinate to be used in the geo URI. */
    public GeoUriBuilder setCoordinate(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
        return this;
    }

    /* Sets the query to be used in the geo URI. */
    public GeoUriBuilder setQuery(String query)
    {
        _query = query;
        return this;
    }

    /* Sets a query describing a placemark at the specified coordinate. */
    public GeoUriBuilder setPlacemarkQuery(Coordinate coordinate, String name)
    {
        if (coordinate == null)
            throw new IllegalArgumentException("coordinate cannot be null");

       return setPlacemarkQuery(coordinate.getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor, coordinate.getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor, name);
    }

    /* Sets a query describing a placemark at the specified location. */
    public GeoUriBuilder setPlacemarkQuery(Location location, String name)
    {
        if (location == null)
            throw new IllegalArgumentException("location cannot be null");

        return setPlacemarkQuery(location.getLatitude(), location.getLongitude(), name);
    }

    /* Sets a query describing a placemark at the specified latitude-longitude. */
    public GeoUriBuilder setPlacemarkQuery(double latitude, double longitude, String name)
    {
        if (name == null)
            throw new IllegalArgumentException("label cannot be null");

        // Locale.US keeps a period as the decimal mark whatever the device locale; %f gives six
        // decimals, e.g. (Depot)@40.123456,-75.500000.
        _query = String.format(Locale.US, "(%s)@%f,%f", name, latitude, longitude);
        return this;
    }

    /* Sets the zoom value to be used in the geo URI.
     *
     * Valid zoom range is dependent upon the map application.
     */
    public GeoUriBuilder setZoom(int zoom)
    {
        _zoom = zoom;
        return this;
    }

    /* Creates a geo URI representing the configured geo URI.
     *
     * The minimum required parameters for building a geo URI is the Coordinate (e.g. setCoordinate).
     * All other parameters are optional.
     */
    public Uri build()
    {
        // Without setCoordinate, the position defaults to 0,0 rather than failing.
        String coordinate = String.format(Locale.US, "%s:%f,%f", SCHEME, _latitude, _longitude);
        List<String> queryParams = new ArrayList<>();

        if (_query != null)
            queryParams.add(formatParam("q", _query));

        // Zero or negative zoom is left out, so the map app chooses its own.
        if (_zoom > 0)
            queryParams.add(formatParam("z", String.valueOf(_zoom)));

        String path = coordinate;
        if (queryParams.size() > 0)
            path += "?" + TextUtils.join("&", queryParams);

        return Uri.parse(path);
    }

    private static String formatParam(String key, String value)
    {
        // Percent-encoding keeps spaces, '&' and '=' in a value from breaking the parameter list.
        return String.format(Locale.US, "%s=%s", key, Uri.encode(value));
    }
}
