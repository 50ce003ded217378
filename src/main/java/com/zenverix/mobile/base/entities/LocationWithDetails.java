/*
 * Extends the Android Location with a local key, a validity result, the time the fix was received,
 * and flags for whether it was used for distance and whether it was queued. The satellite count is
 * kept in the Location's extras bundle rather than in a field. The object can travel through a
 * Parcel, where CREATOR must read values in the same order writeToParcel wrote them. It also
 * reports speed in miles per hour and the fix time as a Date.
 */
package com.zenverix.mobile.base.entities;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenverix.mobile.base.autoarrivedepart.IRoutePosition;
import com.zenverix.mobile.base.spatial.LocationValidity;
import com.zenverix.mobile.base.spatial.SpatialConstants;

import java.util.Date;

/**
 * This class represents a location object with additional details.
 */
public class LocationWithDetails extends Location implements IPrimaryKeyed, IRoutePosition
{
   private static final String EXTRA_SATELLITES = "satellites"; //$NON-NLS-1$
   private final PrimaryKey _key;
   private LocationValidity _validity;
   private boolean _wasUsedForDistance;
   private long _received;
   private boolean _wasQueued;

   public LocationWithDetails(final String provider)
   {
      // Leaves the received time at 0, unlike the constructor that takes a Location, which stamps
      // the current time.
      super(provider);
      _key = new PrimaryKey();
   }

   public LocationWithDetails(final Location location)
   {
      super(location);
      _key = new PrimaryKey();
      _received = System.currentTimeMillis();
   }

   public LocationWithDetails(final LocationWithDetails locationWithDetails) {
      super(locationWithDetails);
      // Copies the key's value into a new PrimaryKey, so a later setId on the copy leaves the
      // original's id unchanged.
      _key = new PrimaryKey();
      _key.setValue(locationWithDetails._key.getValue());
      _validity = locationWithDetails._validity;
      _wasUsedForDistance = locationWithDetails._wasUsedForDistance;
      _received = locationWithDetails._received;
      _wasQueued = locationWithDetails._wasQueued;
   }

   public long getId()
   {
      return _key.getValue();
   }

   public void setId(final long id)
   {
      _key.setValue(id);
   }

   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   public LocationValidity getValidity()
   {
      return _validity;
   }

   public void setValidity(final LocationValidity validity)
   {
      _validity = validity;
   }

   public boolean isValid() {
      // Requires validity to be set; it is null until setValidity is called or a parcel is read.
      return _validity.isValid();
   }

   public int getSatellites()
   {
      // Returns -1 both when there is no extras bundle and when the bundle has no satellite entry.
      if (getExtras() == null) {
         return -1;
      }
      return getExtras().getInt(EXTRA_SATELLITES, -1);
   }

   public void setSatellites(final int satellites)
   {
      // Creates the bundle on first use so the count has somewhere to go.
      if (getExtras() == null) {
         setExtras(new Bundle());
      }
      getExtras().putInt(EXTRA_SATELLITES, satellites);
   }

   public boolean wasUsedForDistance()
   {
      return _wasUsedForDistance;
   }

   public void setWasUsedForDistance(final boolean wasUsedForDistance)
   {
      _wasUsedForDistance = wasUsedForDistance;
   }

   public long getReceived()
   {
      return _received;
   }

   public void setReceived(final long received)
   {
      _received = received;
   }

   @Override
   public String toString()
   {
      return "LocationWithDetails [_key=" + _key + ", _received=" + _received + ", _validity=" + _validity + ", _wasUsedForDistance=" +
             _wasUsedForDistance + ", super=" + super.toString() + "]";
   }

   public boolean wasQueued()
   {
      return _wasQueued;
   }

   public void setWasQueued(final boolean wasQueued)
   {
      _wasQueued = wasQueued;
   }

   public static final Parcelable.Creator<LocationWithDetails> CREATOR = new Parcelable.Creator<LocationWithDetails>()
   {
      @Override
      public LocationWithDetails createFromParcel(final Parcel parcel)
      {
         // Location.CREATOR reads the base fields first, matching super.writeToParcel. The
         // constructor stamps the current time, which setReceived below then overwrites with the
         // parcelled value.
         final LocationWithDetails result = new LocationWithDetails(Location.CREATOR.createFromParcel(parcel));
         final boolean[] array = new boolean[1];
         // Reads id, received, validity and the one-element boolean array in the order
         // writeToParcel writes them. The queued flag is not among them, so it arrives as false.
         result.setId(parcel.readLong());
         result.setReceived(parcel.readLong());
         result.setValidity((LocationValidity)parcel.readSerializable());
         parcel.readBooleanArray(array);
         result.setWasUsedForDistance(array[0]);
         return result;
      }

      @Override
      public LocationWithDetails[] newArray(final int size)
      {
         return new LocationWithDetails[size];
      }
   };

   @Override
   public void writeToParcel(final Parcel out, final int flags)
   {
      super.writeToParcel(out, flags);
      out.writeLong(_key.getValue());
      out.writeLong(_received);
      out.writeSerializable(_validity);
      out.writeBooleanArray(new boolean[] { _wasUsedForDistance });
   }

   /**
    * Converts meters per second to miles per hour: 10 m/s times 3600 gives 36000 meters per hour,
    * and dividing by 1609.344 gives about 22.37 mph.
    */
   @Override
   public double getSpeedInMph()
   {
      // meters per second to miles per hour (1609.344 meters per mile)
      return (getSpeed() * (60.0 * 60.0)) / SpatialConstants.MetersPerMile;
   }

   @Override
   public Date getPositionTime()
   {
      return new Date(getTime());
   }
}
