/*
 * Keeps an axis-aligned rectangle of integer coordinates as two corners. The upper-left corner
 * holds the largest latitude and smallest longitude, and the lower-right corner holds the smallest
 * latitude and largest longitude. Both the list and corner constructors normalize their points
 * into that shape and ignore any point at (0,0), which Coordinate treats as unset; a box whose
 * corners are both (0,0) counts as empty. addPoint and expandByMiles grow the box in place, while
 * inflate returns a new box and leaves this one alone. expandByMiles converts miles to coordinate
 * units using a spherical distance at the box's center latitude, then inflates by that amount.
 */
package com.zenverix.mobile.base.spatial;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class BoundingBox {

    private static final ILog _logger = LogManager.getLogger("BoundingBox");

    /**
     * Corner holding the top (maximum latitude) and left (minimum longitude) edges; the private
     * setters and addPoint change this object in place.
     */
    private Coordinate _upperLeft;
    private Coordinate _lowerRight;

    public BoundingBox(List<Coordinate> coordinates) {
        initialize(coordinates);
    }

    public BoundingBox(Coordinate upperLeft, Coordinate lowerRight) {
        initialize(upperLeft, lowerRight);
    }

    public BoundingBox() {
        empty();
    }

    /**
     * Adds 1 before halving so that non-negative sums round up, e.g. top 10 and bottom 3 give
     * (3+10+1)/2 = 7; Java division truncates toward zero when the sum is negative.
     */
    public Coordinate center() {
        return new Coordinate((getBottom() + getTop() + 1) / 2, (getLeft() + getRight() + 1) / 2);
    }

    /**
     * All four edges are inclusive, so a point on the border counts as inside; an empty box
     * contains only (0,0), which is why callers check isEmpty first.
     */
    public boolean contains(Coordinate item) {
        boolean result = item.getLongitude() >= _upperLeft.getLongitude()
                && item.getLongitude() <= _lowerRight.getLongitude()
                && item.getLatitude() <= _upperLeft.getLatitude()
                && item.getLatitude() >= _lowerRight.getLatitude();

        _logger.debugFormat("%s %s %s", this, result ? "contains" : "does not contain", item);
        return result;
    }

    /**
     * Replaces both corners with fresh (0,0) objects, which isEmpty reads as no box, so corners
     * handed out earlier by the getters are not changed.
     */
    public void empty() {
        _upperLeft = new Coordinate();
        _lowerRight = new Coordinate();
    }

    public BoundingBox inflate(int units) {
        return inflate(units, units);
    }

    /**
     * Raises the top and lowers the bottom by latitudeUnits, and pushes left and right outward by
     * longitudeUnits; e.g. top 10, bottom 3 with inflate(2, 1) gives top 11, bottom 2. The result
     * goes through initialize, so negative units that cross the edges are renormalized, and a
     * corner landing exactly on (0,0) is dropped.
     */
    public BoundingBox inflate(int longitudeUnits, int latitudeUnits) {
        _logger.debugFormat("Inflate %s by x:%d and y:%d", this,
                longitudeUnits,
                latitudeUnits);

        BoundingBox inflatedBox = new BoundingBox(
                new Coordinate(_upperLeft.getLatitude() + latitudeUnits,
                        _upperLeft.getLongitude() - longitudeUnits),
                new Coordinate(_lowerRight.getLatitude() - latitudeUnits,
                        _lowerRight.getLongitude() + longitudeUnits)
        );

        _logger.debugFormat("%s inflated to x:%d and y:%d", inflatedBox,
                longitudeUnits,
                latitudeUnits);

        return inflatedBox;
    }

    public int longitudeRange() {
        return getRight() - getLeft();
    }

    public int latitudeRange() {
        return getTop() - getBottom();
    }

    /**
     * Grows this box on every side by the given distance and takes both corners from the inflated
     * copy.
     */
    public void expandByMiles(double miles) {
        _logger.debugFormat("Expand %s by %f miles", this, miles);

        Coordinate center = center();
        double latitude = center.getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor;
        double longitude = center.getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor;

        // Finds how many miles one degree of longitude spans at the center latitude by measuring
        // between points half a degree on either side; this span shrinks toward the poles, so the
        // longitude padding grows there.
        final double distanceForSmallDegree = 1.0;
        double smallLongitudeDegree = CalculateSphericalDistance(
                latitude,
                longitude - 0.5,
                latitude,
                longitude + 0.5);

        // Degrees per mile times miles, scaled to coordinate units and rounded half up by adding
        // 0.5 before the int cast; e.g. if one degree spans 50 miles, 10 miles gives 0.2 degrees
        // before scaling.
        int longitudeToExpand = (int)(((distanceForSmallDegree / smallLongitudeDegree) * miles * SpatialConstants.MillionthsToDecimalDegreesFactor) + 0.5);

        // degrees of latitude per mile
        final double smallLatitudeDegree = 0.01450010875081563;

        // Latitude degrees per mile do not depend on position, so a fixed factor is used; 10 miles
        // gives about 0.145 degrees before scaling.
        int latitudeToExpand = (int)((smallLatitudeDegree * miles * SpatialConstants.MillionthsToDecimalDegreesFactor) + 0.5);

        BoundingBox expandedBox = inflate(longitudeToExpand, latitudeToExpand);

        _lowerRight = expandedBox.getLowerRight();
        _upperLeft = expandedBox.getUpperLeft();

        _logger.debugFormat("%s expanded by %f miles", this, miles);
    }

    /**
     * Returns true when the box grew. An empty box collapses onto the point and returns false only
     * if that point is (0,0), because the box then still reads as empty.
     */
    public boolean addPoint(Coordinate coordinate) {
        if (isEmpty()) {
            setTop(coordinate.getLatitude());
            setBottom(coordinate.getLatitude());
            setLeft(coordinate.getLongitude());
            setRight(coordinate.getLongitude());
            return !isEmpty();
        }

        boolean expanded = false;

        // Each axis uses else-if because in a normalized box a point cannot be both above the top
        // and below the bottom, or both right of the right edge and left of the left edge.
        if (coordinate.getLatitude() > _upperLeft.getLatitude()) {
            _upperLeft.setLatitude(coordinate.getLatitude());
            expanded = true;
        } else if (coordinate.getLatitude() < _lowerRight.getLatitude()) {
            _lowerRight.setLatitude(coordinate.getLatitude());
            expanded = true;
        }

        if (coordinate.getLongitude() > _lowerRight.getLongitude()) {
            _lowerRight.setLongitude(coordinate.getLongitude());
            expanded = true;
        } else if (coordinate.getLongitude() < _upperLeft.getLongitude()) {
            _upperLeft.setLongitude(coordinate.getLongitude());
            expanded = true;
        }

        return expanded;
    }

    /**
     * Empty only when both corners are (0,0); a single-point box anywhere else is not empty.
     */
    public boolean isEmpty() {
        return !(_upperLeft.hasValue() || _lowerRight.hasValue());
    }

    public Coordinate getUpperLeft() {
        return _upperLeft;
    }

    /**
     * Stores the given object itself without normalizing, so the caller must keep it above and
     * left of lowerRight, and later in-place changes are seen by both holders.
     */
    public void setUpperLeft(Coordinate value) {
        _upperLeft = value;
    }

    public Coordinate getLowerRight() {
        return _lowerRight;
    }

    public void setLowerRight(Coordinate value) {
        _lowerRight = value;
    }

    public int getLeft() {
        return _upperLeft.getLongitude();
    }

    private void setLeft(int longitude) {
        _upperLeft.setLongitude(longitude);
    }

    public int getRight() {
        return _lowerRight.getLongitude();
    }

    private void setRight(int longitude) {
        _lowerRight.setLongitude(longitude);
    }

    public int getTop() {
        return _upperLeft.getLatitude();
    }

    private void setTop(int latitude) {
        _upperLeft.setLatitude(latitude);
    }

    public int getBottom() {
        return _lowerRight.getLatitude();
    }

    private void setBottom(int latitude) {
        _lowerRight.setLatitude(latitude);
    }

    /**
     * Sends both corners through the list initializer, so corners given in the wrong order still
     * produce a normalized box.
     */
    private void initialize(Coordinate upperLeft, Coordinate lowerRight) {
        List<Coordinate> list = new ArrayList<Coordinate>();
        list.add(upperLeft);
        list.add(lowerRight);

        initialize(list);
    }

    /**
     * Drops (0,0) points as unset, then takes the min and max of each axis; e.g. points (5,1) and
     * (2,7) give upper-left (5,1) and lower-right (2,7). With no usable point the box is empty.
     */
    private void initialize(List<Coordinate> coordinates) {
        List<Coordinate> filtered = new ArrayList<Coordinate>();

        for (Coordinate c : coordinates) {
            if (c.hasValue())
                filtered.add(c);
        }

        if(filtered.size() > 0) {
            Coordinate current = filtered.get(0);
            int minLat = current.getLatitude();
            int maxLat = current.getLatitude();
            int minLon = current.getLongitude();
            int maxLon = current.getLongitude();

            for (Coordinate p : filtered) {
                minLat = minLat > p.getLatitude() ? p.getLatitude() : minLat;
                minLon = minLon > p.getLongitude() ? p.getLongitude() : minLon;
                maxLat = maxLat < p.getLatitude() ? p.getLatitude() : maxLat;
                maxLon = maxLon < p.getLongitude() ? p.getLongitude() : maxLon;
            }

            _upperLeft = new Coordinate(maxLat, minLon);
            _lowerRight = new Coordinate(minLat, maxLon);
        } else {
            empty();
        }
    }

    /**
     * Spherical law of cosines: computes the angle between the two points in radians, then
     * converts it to degrees and then to miles.
     */
    private static double CalculateSphericalDistance(double latOne, double longOne, double latTwo, double longTwo)
    {
        // Dividing by this 180/π value converts degrees to radians.
        final double RadiansPerDegree = 180 / Math.PI;

        double latOneRadians = latOne / RadiansPerDegree;
        double latTwoRadians = latTwo / RadiansPerDegree;
        double diffLongs = Math.abs(longOne - longTwo) / RadiansPerDegree;

        double cosValue = Math.sin(latOneRadians) * Math.sin(latTwoRadians) +
                Math.cos(latOneRadians) * Math.cos(latTwoRadians) * Math.cos(diffLongs);

        // Rounding can push the cosine just past ±1 for nearly identical or opposite points, and
        // acos would then return NaN.
        if (cosValue > 1.0d)
            cosValue = 1.0d;
        else if (cosValue < -1.0d)
            cosValue = -1.0d;

        double result = Math.acos(cosValue) * SpatialConstants.DegreesPerRadian * SpatialConstants.MilesPerDegreeAtEquator;

        _logger.debugFormat("Distance from %s to %s is %f miles",
                new Coordinate((int)(latOne * SpatialConstants.MillionthsToDecimalDegreesFactor), (int)(longOne * SpatialConstants.MillionthsToDecimalDegreesFactor)),
                new Coordinate((int)(latTwo * SpatialConstants.MillionthsToDecimalDegreesFactor), (int)(longTwo * SpatialConstants.MillionthsToDecimalDegreesFactor)),
                result);

        return result;
    }
}
