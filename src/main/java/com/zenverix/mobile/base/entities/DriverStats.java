/*
 * Holds one snapshot of a driver's route progress counters, service times, distances, and
 * delivered and picked-up quantities, and carries it across Android Parcels. The nested Metric
 * enum reads a chosen figure from a snapshot and scales it to a status in the range -1 to 1.
 * Fields are filled either through setters after the no-arg constructor or all at once by the
 * private Parcel constructor. That constructor must read values in exactly the order writeToParcel
 * writes them.
 */
package com.zenverix.mobile.base.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class DriverStats implements Parcelable
{
    /**
     * Selects which figure of a snapshot is turned into a value and a clamped status; None gives 0
     * for both.
     */
    public enum Metric
    {
        None,
        StopsCompletedVsPlan,
        ProjectedCompleteVsPlan;

        /**
         * Dispatches on the constant to one derived getter. A StopsCompletedVsPlan value of 2
         * means two stops ahead of plan, and None falls to the default branch and returns 0.
         */
        public double getValue(DriverStats driverStats)
        {
            switch (this)
            {
                case StopsCompletedVsPlan:
                    return driverStats.getStopsCompletedVsPlan();
                case ProjectedCompleteVsPlan:
                    return driverStats.getProjectedRouteCompleteDelta();
                default:
                    return 0;
            }
        }

        /**
         * Scales the raw value by the per-constant multiplier, then clamps it to -1..1. For
         * StopsCompletedVsPlan, 12 completed against 10 planned gives 2, clamped to 1, and 7
         * against 10 gives -3, clamped to -1. For ProjectedCompleteVsPlan the multiplier is
         * negative, so a delta of 900000 gives about -0.5, and a delta of -2000000 gives about
         * 1.11, clamped to 1.
         */
        public double getStatus(DriverStats driverStats)
        {
            double status = getValue(driverStats) * getStatusMultiplier();

            if (status < -1)
            {
                return -1;
            }
            else if (status > 1)
            {
                return 1;
            }
            else
            {
                return status;
            }
        }

        /**
         * Scale factor applied before clamping. The negative factor for ProjectedCompleteVsPlan
         * flips the sign, so a larger delta maps to a lower status; None gets 0, so its status
         * stays 0.
         */
        private double getStatusMultiplier()
        {
            switch (this)
            {
                case StopsCompletedVsPlan:
                    return 1;
                case ProjectedCompleteVsPlan:
                    return -.0000005555555555555555555555555555556;
                default:
                    return 0;
            }
        }
    }

    /**
     * Declaration order differs from parcel order: _lastUpdateTime is written and read first,
     * before this field.
     */
    private long _timeSinceRouteStart;
    private long _lastUpdateTime;
    private long _breaksTaken;
    private long _breaksRemaining;
    private long _stopsCompleted;
    private long _plannedStopsCompleted;
    private long _stopsRemaining;
    private long _missedTimeWindowsCount;
    private long _lateArrivalsCount;
    private long _plannedServiceTime;
    private long _actualServiceTime;
    private double _plannedDistance;
    private double _actualDistance;
    private long _projectedRouteCompleteDelta;
    
    /**
     * Both quantity parts stay null after the no-arg constructor, and writeToParcel reads four
     * sizes from each, so they must be set before parceling.
     */
    private QuantityPart _totalDeliveredQuantities;
    private QuantityPart _totalPickedUpQuantities;

    public DriverStats()
    {
    }

    public long getLastUpdateTime()
    {
        return _lastUpdateTime;
    }

    public void setLastUpdateTime(long value)
    {
        _lastUpdateTime = value;
    }

    public long getTimeSinceRouteStart()
    {
        return _timeSinceRouteStart;
    }

    public void setTimeSinceRouteStart(long value)
    {
        _timeSinceRouteStart = value;
    }

    public long getBreaksTaken()
    {
        return _breaksTaken;
    }

    public void setBreaksTaken(long value)
    {
        _breaksTaken = value;
    }

    public long getBreaksRemaining()
    {
        return _breaksRemaining;
    }

    public void setBreaksRemaining(long value)
    {
        _breaksRemaining = value;
    }

    public long getStopsCompleted()
    {
        return _stopsCompleted;
    }

    public void setStopsCompleted(long value)
    {
        _stopsCompleted = value;
    }

    public long getStopsRemaining()
    {
        return _stopsRemaining;
    }

    public void setStopsRemaining(long value)
    {
        _stopsRemaining = value;
    }

    public long getMissedTimeWindowsCount()
    {
        return _missedTimeWindowsCount;
    }

    public void setMissedTimeWindowsCount(long value)
    {
        _missedTimeWindowsCount = value;
    }

    public long getLateArrivalsCount()
    {
        return _lateArrivalsCount;
    }

    public void setLateArrivalsCount(long value)
    {
        _lateArrivalsCount = value;
    }

    public long getPlannedServiceTime()
    {
        return _plannedServiceTime;
    }

    public void setPlannedServiceTime(long value)
    {
        _plannedServiceTime = value;
    }

    public long getActualServiceTime()
    {
        return _actualServiceTime;
    }

    public void setActualServiceTime(long value)
    {
        _actualServiceTime = value;
    }

    public QuantityPart getTotalDeliveredQuantities()
    {
        return _totalDeliveredQuantities;
    }

    public void setTotalDeliveredQuantities(QuantityPart value)
    {
        _totalDeliveredQuantities = value;
    }

    public QuantityPart getTotalPickedUpQuantities()
    {
        return _totalPickedUpQuantities;
    }

    public void setTotalPickedUpQuantities(QuantityPart value)
    {
        _totalPickedUpQuantities = value;
    }

    public long getPlannedStopsCompleted()
    {
        return _plannedStopsCompleted;
    }

    public void setPlannedStopsCompleted(long value)
    {
        _plannedStopsCompleted = value;
    }
    
    /**
     * Signed difference between completed and planned stops. For example, 8 completed against 10
     * planned gives -2, and 0 means on plan; Metric.StopsCompletedVsPlan reads this value.
     */
    public long getStopsCompletedVsPlan()
    {
        return getStopsCompleted() - getPlannedStopsCompleted();
    }

    public double getPlannedDistance()
    {
        return _plannedDistance;
    }

    public void setPlannedDistance(double value)
    {
        _plannedDistance = value;
    }

    public double getActualDistance()
    {
        return _actualDistance;
    }

    public void setActualDistance(double value)
    {
        _actualDistance = value;
    }

    public long getProjectedRouteCompleteDelta()
    {
        return _projectedRouteCompleteDelta;
    }

    public void setProjectedRouteCompleteDelta(long value)
    {
        _projectedRouteCompleteDelta = value;
    }

    /**
     * Rebuilds instances through the private Parcel constructor; newArray only allocates an array
     * of nulls.
     */
    public static final Parcelable.Creator<DriverStats> CREATOR = new Parcelable.Creator<DriverStats>()
    {
        public DriverStats createFromParcel(Parcel parcel)
        {
            return new DriverStats(parcel);
        }

        public DriverStats[] newArray(int size)
        {
            return new DriverStats[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes fourteen scalar fields, then four doubles per quantity part in the order One, Two,
     * Three, Count. Any change to this sequence must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(_lastUpdateTime);
        dest.writeLong(_timeSinceRouteStart);
        dest.writeLong(_breaksTaken);
        dest.writeLong(_breaksRemaining);
        dest.writeLong(_stopsCompleted);
        dest.writeLong(_plannedStopsCompleted);
        dest.writeLong(_stopsRemaining);
        dest.writeLong(_missedTimeWindowsCount);
        dest.writeLong(_lateArrivalsCount);
        dest.writeLong(_plannedServiceTime);
        dest.writeLong(_actualServiceTime);
        dest.writeDouble(_plannedDistance);
        dest.writeDouble(_actualDistance);
        dest.writeLong(_projectedRouteCompleteDelta);
        dest.writeDouble(_totalDeliveredQuantities.get(QuantityPart.Size.One));
        dest.writeDouble(_totalDeliveredQuantities.get(QuantityPart.Size.Two));
        dest.writeDouble(_totalDeliveredQuantities.get(QuantityPart.Size.Three));
        dest.writeDouble(_totalDeliveredQuantities.get(QuantityPart.Size.Count));
        dest.writeDouble(_totalPickedUpQuantities.get(QuantityPart.Size.One));
        dest.writeDouble(_totalPickedUpQuantities.get(QuantityPart.Size.Two));
        dest.writeDouble(_totalPickedUpQuantities.get(QuantityPart.Size.Three));
        dest.writeDouble(_totalPickedUpQuantities.get(QuantityPart.Size.Count));
    }

    /**
     * Reads values back in the exact write order and fills fresh QuantityPart objects size by
     * size. If the order drifts, values are silently assigned to the wrong fields.
     */
    private DriverStats(Parcel in)
    {
        _lastUpdateTime = in.readLong();
        _timeSinceRouteStart = in.readLong();
        _breaksTaken = in.readLong();
        _breaksRemaining = in.readLong();
        _stopsCompleted = in.readLong();
        _plannedStopsCompleted = in.readLong();
        _stopsRemaining = in.readLong();
        _missedTimeWindowsCount = in.readLong();
        _lateArrivalsCount = in.readLong();
        _plannedServiceTime = in.readLong();
        _actualServiceTime = in.readLong();
        _plannedDistance = in.readDouble();
        _actualDistance = in.readDouble();
        _projectedRouteCompleteDelta = in.readLong();
        _totalDeliveredQuantities = new QuantityPart();
        _totalDeliveredQuantities.set(QuantityPart.Size.One, in.readDouble());
        _totalDeliveredQuantities.set(QuantityPart.Size.Two, in.readDouble());
        _totalDeliveredQuantities.set(QuantityPart.Size.Three, in.readDouble());
        _totalDeliveredQuantities.set(QuantityPart.Size.Count, in.readDouble());
        _totalPickedUpQuantities = new QuantityPart();
        _totalPickedUpQuantities.set(QuantityPart.Size.One, in.readDouble());
        _totalPickedUpQuantities.set(QuantityPart.Size.Two, in.readDouble());
        _totalPickedUpQuantities.set(QuantityPart.Size.Three, in.readDouble());
        _totalPickedUpQuantities.set(QuantityPart.Size.Count, in.readDouble());
    }

}
