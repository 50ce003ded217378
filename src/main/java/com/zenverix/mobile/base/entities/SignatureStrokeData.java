package com.zenverix.mobile.base.entities;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * captures x/y pair points for a signature
 */
public class SignatureStrokeData {
	private static final int MIN_POINTS = 5;
	private static final double BOUNDS_OFFSET_PERCENTAGE = 0.25; // 25% offset
	private Rect _bounds;
	private List<Point> _points;

	// Smallest rectangle enclosing all drawn points
	private Rect _minBounds;

	/**
	 * parses a string and builds signature stroke data
	 *
	 * @param strokeString
	 *            string to parse. May be null, will return null if passed null.
	 * @return parsed object or null of passed null
	 */
	public static SignatureStrokeData fromString(final String strokeString) {
        if (strokeString == null) {
            return null;
        }
		final SignatureStrokeData data = new SignatureStrokeData();

		// The limit of -1 keeps trailing empty entries, so a break written as the last element
		// survives the round trip instead of being dropped by split.
		final String[] points = strokeString.split("\\|", -1);
		for (int i = 0; i < points.length; ++i) {
			// The first element is always the bounding rectangle in "left top width height" form;
			// every later element is a point or an empty break.
			if (i == 0) // Handle the bounding rectangle
			{
				data.setBounds(SignatureStrokeData.parseRectString(points[i]));
			} else {
				// Any element that is not exactly two space-separated numbers, including the empty
				// string written for a break, becomes a break; a non-numeric pair throws
				// NumberFormatException instead.
				final Point point = SignatureStrokeData.parsePointString(points[i]);
                if (point == null) {
                    data.addBreak();
                } else {
                    data.add(point);
                }
            }
		}
		return data;
	}

	/**
	 * constructor
	 */
	public SignatureStrokeData() {
		_bounds = new Rect();
		// Left/top start at Integer.MAX_VALUE and right/bottom at 0 so the first added point
		// replaces all four; until then width and height are negative. Coordinates below zero
		// never lower right or bottom.
		_minBounds = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0); // Set our min/max values inverted
		_points = new ArrayList<Point>();
	}

	/**
	 * resets all captured points
	 */
	public void reset() {
		_points.clear();
		_minBounds.set(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0); // Set our min/max values inverted
	}

	/**
	 * adds a point to the list of points
	 *
	 * @param point
	 *            point to append
	 */
	public void add(final Point point) {
		_points.add(point);

        if (point != null) {
            if (point.x < _minBounds.left) {
                _minBounds.set(point.x, _minBounds.top, _minBounds.right, _minBounds.bottom);
            }

            if (point.x > _minBounds.right) {
                _minBounds.set(_minBounds.left, _minBounds.top, point.x, _minBounds.bottom);
            }

            if (point.y < _minBounds.top) {
                _minBounds.set(_minBounds.left, point.y, _minBounds.right, _minBounds.bottom);
            }

            if (point.y > _minBounds.bottom) {
                _minBounds.set(_minBounds.left, _minBounds.top, _minBounds.right, point.y);
            }
        }
	}

	/**
	 * adds a point that represents a break in the signature
	 */
	public void addBreak() {
		_points.add(null);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(getRectString(_bounds));

		// Starting with a non-null previous point lets a leading out-of-bounds point still emit
		// one break.
		Point prevPoint = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE); // MAX Int is used for nothing more than being invalid
		for (Point point : _points) {
			if(isWithinBounds(point)) {
				builder.append(String.format("|%s", getPointString(point)));
			} else {
				// Out-of-bounds points are written as breaks, and consecutive breaks collapse to
				// one, so the string never holds two empty elements in a row from this path.
				point = null;
				if(prevPoint != null) {
					builder.append(String.format("|%s", getPointString(point)));
				}
			}
			prevPoint = point;
		}

		return builder.toString();
	}

	private boolean isWithinBounds(Point point) {
		// Breaks always count as in bounds so they are written unchanged.
		if(point == null) {
			return true;
		}
		// The tolerance is 25% of the bounds on each side; for bounds 0,0,200,100 points from
		// -50..250 by -25..125 are kept. The int cast truncates toward zero.
		final int startX = _bounds.left - (int)(_bounds.width() * BOUNDS_OFFSET_PERCENTAGE);
		final int startY = _bounds.top - (int)(_bounds.height() * BOUNDS_OFFSET_PERCENTAGE);
		final int endX = _bounds.right + (int)(_bounds.width() * BOUNDS_OFFSET_PERCENTAGE);
		final int endY = _bounds.bottom + (int)(_bounds.height() * BOUNDS_OFFSET_PERCENTAGE);

		return point.x >= startX && point.x <= endX && point.y >= startY && point.y <= endY;
	}

	/**
	 * gets the last point in the list
	 *
	 * @return may be null if there are no points
	 */
	public Point getLastPoint() {
        if (_points.size() > 0) {
            return _points.get(_points.size() - 1);
        }
		return null;
	}

	/**
	 * gets the entire list of points
	 *
	 * @return never null, may be empty though
	 */
	public List<Point> getPoints() {
		return _points;
	}

	/**
	 * @param points sets the points to serialize
	 */
	public void setPoints(List<Point> points) {
		_points.clear();
		_points.addAll(points);

		// Same inverted start as the constructor; with no non-null points the result keeps these
		// inverted values.
		int boundsLeft = Integer.MAX_VALUE;
		int boundsRight = 0;
		int boundsTop = Integer.MAX_VALUE;
		int boundsBottom = 0;

		// Determine the left, right, top, bottom values
		for (Point point : points) {
			if (point == null) {
				continue; // skip over breaks in the lines
			}

			if (point.x < boundsLeft) {
				boundsLeft = point.x;
			}

			if (point.x > boundsRight) {
				boundsRight = point.x;
			}

			if (point.y < boundsTop) {
				boundsTop = point.y;
			}

			if (point.y > boundsBottom) {
				boundsBottom = point.y;
			}

		}

		_minBounds = new Rect(boundsLeft, boundsTop, boundsRight, boundsBottom);
	}

	/**
	 * @return bounding rectangle
	 */
	public Rect getBounds() {
		return _bounds;
	}

	/**
	 * @return bounding rectangle of data in the stroke. this may be the same as getBounds() if the bounds of the signature
	 * aligned to the stroke perfectly, or it may be less. Not to be confused with the view size/dimensions of the stroke.
	 */
	public Rect getStrokeBounds() {
		return _minBounds;
	}

	/**
	 * @param bounds
	 *            sets bounding rectangle of points
	 */
	public void setBounds(final Rect bounds) {
		// May be set to null by fromString when the first element is malformed, after which
		// toString, isWithinBounds and isValid would throw NullPointerException.
		_bounds = bounds;
	}

	/**
	 * @return true if there are more than MIN_POINTS points and the bounds is filled out
	 */
	public boolean isValid() {
		// Breaks count toward the size, so six entries pass even if some are breaks.
		return _points.size() > SignatureStrokeData.MIN_POINTS && _bounds.height() != 0 && _bounds.width() != 0;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SignatureStrokeData) {
			// Equality goes through the serialized form, so out-of-bounds points and repeated
			// breaks that serialize the same compare equal; hashCode is not overridden to match.
			return this.toString().equals(o.toString());
		}
		return false;
	}

	// / <summary>
	// / Returns a string representation of the rectangle as "<Left> <Top> <Width> <Height>",
	// / or null if the rectangle is null.
	// / </summary>
	private static String getRectString(final Rect rect) {
		if (rect != null) {
			// Locale.US keeps the digits ASCII so the string parses back with Integer.valueOf on
			// any device.
			return String.format(Locale.US, "%d %d %d %d", rect.left, rect.top, rect.width(), rect.height());
		}
		return null;
	}

	// / <summary>
	// / Parses a Rectangle from its string representation. The string shall be formatted as follows:
	// / <Left>, <Top>, <Width> and <Height> are integers encoded in decimal notation, as per String.valueOf(int), and
	// / separated by a single space character.
	// / </summary>
	private static Rect parseRectString(final String rectString) {
		final String[] parts = rectString.split(" ");
		if (parts.length == 4) {
			final int left = Integer.valueOf(parts[0]);
			final int top = Integer.valueOf(parts[1]);
			final int width = Integer.valueOf(parts[2]);
			final int height = Integer.valueOf(parts[3]);
			// Width and height are converted back to right and bottom, matching getRectString.
			return new Rect(left, top, left + width, top + height);
		}
		return null;
	}

	// / <summary>
	// / Returns a string representation of the point as "<X> <Y>",
	// / or an empty string if the point is null (a break).
	// / </summary>
	private static String getPointString(final Point point) {
		if (point != null) {
			return String.format(Locale.US, "%d %d", point.x, point.y);
		}
		return "";
	}

	// / <summary>
	// / Parses a Point from its string representation. The string shall be formatted as follows:
	// / <X> and <Y> are integers encoded in decimal notation, as per String.valueOf(int), and
	// / separated by a single space character. Returns null for anything else.
	// / </summary>
	private static Point parsePointString(final String pointString) {
		if (pointString != null) {
			final String[] xy = pointString.split(" ");
            if (xy.length == 2) {
                return new Point(Integer.valueOf(xy[0]), Integer.valueOf(xy[1]));
            }
        }
		return null;
	}
}
