/*
 * Holds an ordered list of points. The constructor copies the given collection, but setPoints and
 * getPoints share the caller's list directly.
 */
package com.zenverix.mobile.base.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Polyline
{
    private List<Point> _points;

    public Polyline(Collection<Point> points)
    {
        this._points = new ArrayList<Point>(points);
    }

    public List<Point> getPoints()
    {
        return _points;
    }

    public void setPoints(List<Point> points)
    {
        this._points = points;
    }
}
