/*
 * Stores group stops in the GroupStop table, converting each GroupStop to and from a row through
 * prepareForInsert and getData, which the DatabaseDataAccess base uses when it inserts and reads.
 * A row whose ActualDepart is null is an open group stop. getActiveGroupStop reads such a row.
 * createGroupStop first closes every open row by giving it a departure time and quality, then
 * inserts a new open row that arrives at that same time. Both helpers go straight through the
 * connection kept in _connection.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.GroupStop;

import java.util.Date;

public class GroupStopDataAccess extends DatabaseDataAccess<GroupStop>
{
  public GroupStopDataAccess(DatabaseConnection connection)
  {
    super(connection, TABLE_NAME);

    _connection = connection;
  }

  public static final String KEY_ID             = "_id";

  public static final String TABLE_NAME                = "GroupStop";
  public static final String KEY_ActualArrive          = "ActualArrive";
  public static final String KEY_ArrivalQuality        = "ArrivalQuality";
  public static final String KEY_ActualDepart          = "ActualDepart";
  public static final String KEY_DepartureQuality      = "DepartureQuality";
  public static final String KEY_GroupStopId           = "GroupStopId";

  /**
   * The same connection that was handed to the base class, kept here so the query and update below
   * can run directly against it.
   */
  DatabaseConnection _connection;

  /**
   * Dates go through putDate and each DataQuality through its integer code; getData reverses this
   * with getDate and DataQuality.fromInteger, so the two methods must stay symmetric.
   */
  @Override
  public ContentValues prepareForInsert(GroupStop data)
  {
    ContentValues values = new ContentValues();

    putDate(values, KEY_ActualArrive, data.getActualArrive());
    values.put(KEY_ArrivalQuality, data.getArrivalQuality().toInteger());
    putDate(values, KEY_ActualDepart, data.getActualDepart());
    values.put(KEY_DepartureQuality, data.getDepartureQuality().toInteger());
    values.put(KEY_GroupStopId, data.getGroupStopId());

    return values;
  }


  @Override
  public GroupStop getData(Cursor cursor)
  {
    GroupStop stop = new GroupStop();
    stop.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));

    stop.setActualArrive(getDate(cursor, KEY_ActualArrive));
    stop.setArrivalQuality(DataQuality.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ArrivalQuality))));
    stop.setActualDepart(getDate(cursor, KEY_ActualDepart));
    stop.setDepartureQuality(DataQuality.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DepartureQuality))));
    stop.setGroupStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_GroupStopId)));

    return stop;
  }

  /**
   * Returns the first row that has no ActualDepart, or null when no group stop is open; if several
   * rows are open, which one comes first is not fixed because the query has no ordering.
   */
  public GroupStop getActiveGroupStop()
  {
    GroupStop stop = null;
    Cursor cursor = null;

    try
    {
      cursor = _connection.query(TABLE_NAME, null, KEY_ActualDepart + " IS NULL", null, null, null, null);

      if (cursor != null && cursor.moveToFirst())
      {
        stop = getData(cursor);
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }

    return stop;
  }

  public GroupStop createGroupStop(Date departTime, DataQuality departureQuality)
  {
    ContentValues values = new ContentValues();
    putDate(values, KEY_ActualDepart, departTime);
    values.put(KEY_DepartureQuality, departureQuality.toInteger());

    // The update runs before the insert so that it closes only older open rows. The new row,
    // inserted next with no ActualDepart, stays open and is what getActiveGroupStop finds
    // afterwards.
    _connection.update(TABLE_NAME, values, KEY_ActualDepart + " IS NULL", null);

    GroupStop gs = new GroupStop();
    gs.setActualArrive(departTime);
    gs.setArrivalQuality(departureQuality);
    // The id is the current time in milliseconds negated, so a clock reading of 5000 ms gives
    // -5000.
    gs.setGroupStopId(System.currentTimeMillis() * -1);
    insert(gs);

    return gs;
  }
}
