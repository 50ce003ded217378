/*
 * A data holder for a group stop: a local key, the group stop id, and the actual arrival and
 * departure times, each paired with a DataQuality. Both times start null and both qualities start
 * Unknown. Nothing here derives the open state, so callers read it from whether the departure time
 * is null.
 */
package com.zenverix.mobile.base.entities;

import java.util.Date;

/**
 * A group of stops served in one visit. It stays open (active) until its departure time is set.
 */
public class GroupStop implements IPrimaryKeyed
{
   private final PrimaryKey _key = new PrimaryKey();
   private long _groupStopId;
   private Date _actualArrive;
   /**
    * The quality starts as Unknown rather than null, so it can be read before any arrival is
    * recorded.
    */
   private DataQuality _arrivalQuality = DataQuality.Unknown;
   private Date _actualDepart;
   private DataQuality _departureQuality = DataQuality.Unknown;

   public GroupStop()
   {
   }

   @Override
   public PrimaryKey getKey()
   {
      return _key;
   }

   public long getGroupStopId()
   {
      return _groupStopId;
   }

   public void setGroupStopId(long groupStopId)
   {
      _groupStopId = groupStopId;
   }

   /**
    * Returns the stored Date object itself, so changing it changes this group stop.
    */
   public Date getActualArrive()
   {
      return _actualArrive;
   }

   public void setActualArrive(Date actualArrive)
   {
      _actualArrive = actualArrive;
   }

   public DataQuality getArrivalQuality()
   {
      return _arrivalQuality;
   }

   public void setArrivalQuality(DataQuality arrivalQuality)
   {
      _arrivalQuality = arrivalQuality;
   }

   public Date getActualDepart()
   {
      return _actualDepart;
   }

   public void setActualDepart(Date actualDepart)
   {
      _actualDepart = actualDepart;
   }

   public DataQuality getDepartureQuality()
   {
      return _departureQuality;
   }

   public void setDepartureQuality(DataQuality departureQuality)
   {
      _departureQuality = departureQuality;
   }
}
