/*
 * Tests whether a coordinate lies inside a polygon and converts polygons to and from a compact
 * text form. contains first rejects points outside the bounding box, which is built lazily and
 * cached. It then walks every edge: it returns true when the point is collinear with an edge, and
 * otherwise flips a flag each time an edge crosses the point's longitude above it. fromString and
 * toString read and write the same "count|lat,lon|..." layout.
 */
package com.zenverix.mobile.base.spatial;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Polygon
{
	// Private Fields
	private List<Coordinate> _points;
	private BoundingBox _bounds;

	// Constructors
	
	public Polygon()
	{
	}
	
	/**
	 * Create a polygon from a list of points.
	 * The points must appear in order around the boundary of the polygon,
	 * clockwise or counterclockwise.
	 * @param points The points in the list
	 */
	public Polygon(List<Coordinate>points)
	{
		_points = points;
	}
	
	public List<Coordinate>getPoints()
	{
		return _points;
	}
	
	public BoundingBox getBounds()
	{
		if (_bounds == null)
		{
			// Built once on the first call and reused after that.
			_bounds = new BoundingBox(_points);
		}
		return _bounds;
	}

	// Public Methods
	
	private static int crossProduct(Coordinate o, Coordinate a, Coordinate b)
	{
		// Sign of the cross product of (o - a) and (b - a), which is zero when o lies on the line
		// through a and b.
		return Long.signum(((long) o.getLatitude() - a.getLatitude()) * ((long) b.getLongitude() - a.getLongitude()) - ((long) o.getLongitude() - a.getLongitude()) * ((long) b.getLatitude() - a.getLatitude()));
	}
	
	public boolean contains(Coordinate p)
	{
		if (!getBounds().contains(p))
			return false;
		
		int pointCount = _points.size();
		
		// A closing point that repeats the first is dropped, so the wrap-around edge from the last
		// point back to the first is not walked twice.
		if (_points.get(0).equals(_points.get(pointCount - 1)))
		{
			pointCount--;
		}
		
		// Ray casting over each edge (i, j); a point lying on an edge counts as inside.
		boolean c = false;
	    for (int i = 0; i < pointCount; i++)
	    {
	        // The last vertex pairs with vertex 0 to close the ring.
	        int j = (i + 1 >= pointCount) ? 0 : i + 1;

	        if (crossProduct(p, _points.get(i), _points.get(j)) == 0)
	        {
	        	return true;
	        }
	        
	        boolean iAtOrEastOfPoint = p.getLongitude() <= _points.get(i).getLongitude();
		    boolean jAtOrEastOfPoint = p.getLongitude() <= _points.get(j).getLongitude();
		    double dy1 = p.getLatitude() - _points.get(i).getLatitude();
		    double dx1 = p.getLongitude() - _points.get(i).getLongitude();
	        double dy2 = _points.get(j).getLatitude() - _points.get(i).getLatitude();
	        double dx2 = _points.get(j).getLongitude() - _points.get(i).getLongitude();
	        
	        // An edge counts only when its endpoints sit on opposite sides of p's longitude and p
	        // lies below the edge at that longitude. For example, with edge (0,0)-(10,10) and p
	        // (2,5): 2 - 5*10/10 = -3, so the flag flips. An odd number of flips means inside.
	        if (( iAtOrEastOfPoint != jAtOrEastOfPoint) && ((dy1 - (dx1 * dy2 / dx2)) < 0))
	        {
        		c = !c;
	        }
	    }
	    return c;
	}
	
	// Public Properties
	
	public boolean isValid()
	{
		// At least three points are needed to enclose an area.
		return (_points != null && _points.size() > 2);
	}
		
	public static Polygon fromString(String polyData)
	{
		if (TextUtils.isEmpty(polyData))
		{
			return null;
		}
		
		String[] splitPolyData = polyData.split("\\|");
		
		// The leading field is the point count. For example, "3|1,2|3,4|5,6" gives three points,
		// each read as latitude then longitude.
		int cordCount = Integer.parseInt(splitPolyData[0]);
		
		List<Coordinate> points = new ArrayList<Coordinate>(cordCount);
		
		for (int index = 0; index < cordCount; index++)
		{
			String[] cords = splitPolyData[index + 1].split(",");
			points.add(new Coordinate(Integer.parseInt(cords[0]), Integer.parseInt(cords[1])));
		}
		
		return new Polygon(points);
	}
	
	public static String toString(Polygon poly)
	{
		if (poly != null)
			return poly.toString();
		
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuilder strBld = new StringBuilder(_points.size());
		
		strBld.append(_points.size());
		
		for (Coordinate p : _points)
		{
			strBld.append("|");
			strBld.append(p.getLatitude());
			strBld.append(",");
			strBld.append(p.getLongitude());
		}
		
		return strBld.toString();
	}
}
