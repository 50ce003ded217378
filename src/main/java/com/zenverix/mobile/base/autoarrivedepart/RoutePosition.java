package com.zenverix.mobile.base.autoarrivedepart;

import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.CoordinateUtil;
import com.zenverix.mobile.base.spatial.SpatialConstants;
import com.zenverix.mobile.base.util.ServiceLocationUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a position and its respective characteristics at a point in time.
 */
public class RoutePosition implements IRoutePosition, Serializable {

	private static final long serialVersionUID = -5737926236049432934L;

	private static final long MILLISECONDS_PER_HOUR = 3600000L;

	/**
	 * A position at the earliest possible time and zero coordinates, used in place of null so
	 * comparisons still work.
	 */
	private static final RoutePosition _nullRoutePosition = new RoutePosition(new Date(Long.MIN_VALUE), 0D, 0D, 0D);

	private final Date _positionTime;
	private final double _latitude;
	private final double _longitude;
	private final double _speed;
	private transient Coordinate _coordinate;

	/**
	 * Represents a position instance that can be used as a non-null value with a
	 * position time representing the anti-EPOCH.
	 * 
	 * @return a non-null {@link RoutePosition} reference with the earliest time
	 *         possible.
	 */
	public static RoutePosition getNullPosition() {
		return _nullRoutePosition;
	}

	/**
	 * Composes a position from the mean coordinates and the latest time of the
	 * supplied positions.
	 * 
	 * @param points
	 *            an list of {@link RoutePosition} values from which a new instance
	 *            should be composed.
	 * 
	 * @return a new {@link RoutePosition} instance whose properties are composed of
	 *         the supplied positions.
	 */
	public static RoutePosition getCompositePosition(final List<RoutePosition> points) {
		if (points.size() == 0) {
			return RoutePosition.getNullPosition();
		}

		final int pointCount = points.size();
		long latestPositionTime = Long.MIN_VALUE;
		double latitudeTotal = 0D;
		double longitudeTotal = 0D;

		for (final IRoutePosition position : points) {
			final long positionTime = position.getPositionTime().getTime();

			if (positionTime > latestPositionTime) {
				latestPositionTime = positionTime;
			}

			latitudeTotal += position.getLatitude();
			longitudeTotal += position.getLongitude();
		}

		// Coordinates are plain arithmetic means and the speed is zero, e.g. latitudes 10.0 and
		// 10.2 give 10.1; the time is the latest of the inputs.
		return new RoutePosition(new Date(latestPositionTime), latitudeTotal / pointCount, longitudeTotal / pointCount,
				0D);
	}

	/**
	 * Converts a list of {@link RoutePosition} values to a subset of itself whose
	 * time frame is at least as long as {@code sequenceDuration}, measured in
	 * back-in-time order. If the time frame cannot be satisfied with the given
	 * positions, an empty list is produced.
	 */
	public static List<RoutePosition> filterByElapsedTime(final List<RoutePosition> servicePointCandidates,
			long sequenceDuration) {
		return filterByElapsedTime(servicePointCandidates, sequenceDuration, false);
	}

	/**
	 * Converts a list of {@link RoutePosition} values to a subset of itself whose
	 * time frame is at least as long as {@code sequenceDuration}. If the time frame
	 * cannot be satisfied with the given positions, an empty list is produced.
	 */
	public static List<RoutePosition> filterByElapsedTime(final List<RoutePosition> servicePointCandidates,
			long sequenceDuration, boolean iterateEarlyToLate) {
		final List<RoutePosition> servicePositions = new ArrayList<RoutePosition>();
		RoutePosition lastPosition = null;
		long elapsedSequenceDuration = 0L;

		for (int index = 0; index < servicePointCandidates.size(); ++index) {
			RoutePosition currentPosition;
			if (iterateEarlyToLate) {
				currentPosition = servicePointCandidates.get(index);
			} else {
				// By default the list is read from its end, so with time-ordered input the result
				// starts at the latest position and goes back in time.
				currentPosition = servicePointCandidates.get(servicePointCandidates.size() - index - 1);
			}

			if (lastPosition == null) {
				servicePositions.add(currentPosition);
			} else {
				servicePositions.add(currentPosition);

				// Gaps are summed as absolute values, so the order of the input does not make the
				// total negative.
				elapsedSequenceDuration += Math.abs(lastPosition.getPositionTime().getTime()
						- currentPosition.getPositionTime().getTime());

				// Returns as soon as the window is covered, so the result holds the fewest
				// positions that reach it; e.g. times 0, 60 and 120 seconds with a 90-second
				// window yield all three.
				if (elapsedSequenceDuration >= sequenceDuration) {
					return servicePositions;
				}
			}

			lastPosition = currentPosition;
		}

		// Couldn't satisfy the minimum service time
		servicePositions.clear();

		return servicePositions;
	}

	/**
	 * Creates an instance leveraging the property values of the specified position
	 * reference. This can be used to ensure a given instance of an
	 * {@link IRoutePosition} does not change or represent atypical behaviors.
	 * 
	 * @param copySource
	 *            the {@link IRoutePosition} from which properties should be moved
	 *            to the new instance.
	 */
	public RoutePosition(final IRoutePosition copySource) {
		this(copySource.getPositionTime(), copySource.getLatitude(), copySource.getLongitude(),
				copySource.getSpeedInMph());
	}

	/**
	 * Creates an instance from the specified values.
	 */
	public RoutePosition(final Date positionTime, final double latitude, final double longitude, double speed) {
		_positionTime = positionTime;
		_latitude = latitude;
		_longitude = longitude;
		_speed = speed;
		// Coordinates hold degrees times one million truncated to int, e.g. 35.1234567 becomes
		// 35123456.
		_coordinate = new Coordinate((int) (latitude * SpatialConstants.MillionthsToDecimalDegreesFactor), (int) (longitude * SpatialConstants.MillionthsToDecimalDegreesFactor));
	}

	/**
	 * Calculates the time-weighted velocity between this position and
	 * {@code otherPosition}, per hour.
	 */
	public double getMagnitudeTo(final IRoutePosition otherPosition) {
		final double distanceTo = getDistanceTo(otherPosition);
		final long timeDifference = getPositionTime().getTime() - otherPosition.getPositionTime().getTime();

		if (timeDifference == 0L) {
			return 0D;
		}

		// Scales distance per millisecond to distance per hour; 1 unit over 60000 ms gives 60 per
		// hour. Equal times return zero instead of dividing by zero.
		return Math.abs(distanceTo * MILLISECONDS_PER_HOUR / timeDifference);
	}

	/**
	 * Determines the distance between the current instance and the specified
	 * geometric coordinate.
	 * 
	 * <p>
	 * This method O(1) in time and memory.
	 */
	public double getDistanceTo(final Coordinate coordinate) {
		return CoordinateUtil.distanceBetween(this._coordinate, coordinate);
	}

	/**
	 * Determines the distance between the current instance and the specified
	 * {@link IRoutePosition}.
	 * 
	 * <p>
	 * This method <b>constructs another {@link RoutePosition} instance</b> to do
	 * conversions on its values.
	 * 
	 * @see #getDistanceTo(Coordinate)
	 */
	public double getDistanceTo(final IRoutePosition position) {
		return getDistanceTo(new RoutePosition(position).getCoordinate());
	}

	/**
	 * Determines the distance between the current instance and the location of
	 * the specified stop.
	 * 
	 * @see #getDistanceTo(Coordinate)
	 */
	public double getDistanceTo(final Stop stop) {
		return getDistanceTo(stop.getLocation().getCoordinate());
	}

	/**
	 * Indicates if the position is within the valid service radius described by the
	 * {@link ServiceLocation} of the stop.
	 * 
	 * @param stop
	 *            a {@link Stop} instance whose location's service radius is used
	 *            for comparison.
	 * 
	 * @return {@code true} if the current position is equal to or inside of the
	 *         service area defined by the stop's {@link ServiceLocation} values;
	 *         otherwise {@code false}.
	 */
	public boolean isInRadiusOf(final Stop stop) {
		return isInRadiusOf(stop.getLocation());
	}

	/**
	 * Indicates if the position is within the valid service radius described by the
	 * {@link ServiceLocation}.
	 * 
	 * @param location
	 *            a {@link ServiceLocation} instance whose service radius is used
	 *            for comparison.
	 * 
	 * @return {@code true} if the current position is equal to or inside of the
	 *         service area defined by the specified {@link ServiceLocation} values;
	 *         otherwise {@code false}.
	 */
	public boolean isInRadiusOf(final ServiceLocation location) {
		return ServiceLocationUtil.isInServiceArea(location, this._coordinate);
	}

	/**
	 * @see IRoutePosition#getPositionTime()
	 */
	public Date getPositionTime() {
		return _positionTime;
	}

	/**
	 * @see IRoutePosition#getLatitude()
	 */
	public double getLatitude() {
		return _latitude;
	}

	/**
	 * @see IRoutePosition#getLongitude()
	 */
	public double getLongitude() {
		return _longitude;
	}

	/**
	 * @return a {@code double} representing the vehicle speed at the time the
	 *         instance was created.
	 * 
	 * @see IRoutePosition#getSpeedInMph()
	 */
	public double getSpeedInMph() {
		return _speed;
	}

	public Coordinate getCoordinate() {
		return _coordinate;
	}

	@Override
	public String toString() {
		return "RoutePosition [_positionTime=" + _positionTime + ", _latitude=" + _latitude + ", _longitude="
				+ _longitude + ", _speed=" + _speed + ", _coordinate=" + _coordinate + "]";
	}

	/**
	 * Restores the current instance's values from a deserialization event.
	 * 
	 * @param serializedInput
	 *            the {@link ObjectInputStream} from which data should be read.
	 * 
	 * @throws IOException
	 *             if the stream could not be read.
	 * @throws ClassNotFoundException
	 *             if the data could not be translated into a custom type.
	 */
	private void readObject(final ObjectInputStream serializedInput) throws IOException, ClassNotFoundException {
		serializedInput.defaultReadObject();
		// The coordinate is transient, so it is rebuilt from the restored latitude and longitude
		// after deserialization.
		_coordinate = new Coordinate((int) (_latitude * SpatialConstants.MillionthsToDecimalDegreesFactor), (int) (_longitude * SpatialConstants.MillionthsToDecimalDegreesFactor));
	}

}
