/*
 * Mutable pair of integer x and y coordinates, used as the vertices that Polyline holds.
 */
package com.zenverix.mobile.base.entities;

public class Point
{
    private int _x, _y;

    public Point(int x, int y)
    {
        this._x = x;
        this._y = y;
    }

    public int getX()
    {
        return _x;
    }

    public void setX(int _x)
    {
        this._x = _x;
    }

    public int getY()
    {
        return _y;
    }

    public void setY(int _y)
    {
        this._y = _y;
    }
}
