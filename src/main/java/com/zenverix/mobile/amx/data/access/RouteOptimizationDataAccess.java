/*
 * Persists route optimization results in the RouteOptimization table, each result pairing previous
 * and new totals for time, distance, missed time windows and cost. prepareForInsert and getData
 * mirror each other: every column written on insert is read back with the matching cursor getter.
 * getData also reads the row's _id, which insert does not write. Adding a column means changing
 * both methods and adding a key constant.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.RouteOptimization;

public class RouteOptimizationDataAccess extends DatabaseDataAccess<RouteOptimization>
{
	/**
	 * The table and column names have package access, so other classes in this package can build
	 * queries against this table directly.
	 */
	static final String TABLE_NAME = "RouteOptimization";

	static final String KEY_ServerKey = "ServerKey";
	static final String KEY_GeneratedTime = "GeneratedTime";
	static final String KEY_StopSequenceList = "StopSequenceList";
	/**
	 * Time and duration columns hold milliseconds read as longs, distance columns hold miles read
	 * as doubles, cost columns are read as doubles, and missed-window counts are read as ints.
	 * Changing a type on the write side needs the same change in getData.
	 */
	static final String KEY_PreviousTotalTime = "PreviousTotalTime";
	static final String KEY_NewTotalTime = "NewTotalTime";
	static final String KEY_PreviousTotalDistance = "PreviousTotalDistance";
	static final String KEY_NewTotalDistance = "NewTotalDistance";
	static final String KEY_PreviousMissedTimeWindowCount = "PreviousMissedTimeWindowCount";
	static final String KEY_NewMissedTimeWindowCount = "NewMissedTimeWindowCount";
	static final String KEY_PreviousMissedTimeWindowDuration = "PreviousMissedTimeWindowDuration";
	static final String KEY_NewMissedTimeWindowDuration = "NewMissedTimeWindowDuration";
	static final String KEY_PreviousTotalCost = "PreviousTotalCost";
	static final String KEY_NewTotalCost = "NewTotalCost";

	public RouteOptimizationDataAccess(DatabaseConnection dbConnection)
	{
		super(dbConnection, TABLE_NAME);
	}


	@Override
	public ContentValues prepareForInsert(RouteOptimization data)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_ServerKey, data.getServerKey());
		values.put(KEY_PreviousTotalTime, data.getPreviousTotalTimeMilliseconds());
		values.put(KEY_NewTotalTime, data.getNewTotalTimeMilliseconds());
		values.put(KEY_PreviousTotalDistance, data.getPreviousTotalDistanceMiles());
		values.put(KEY_NewTotalDistance, data.getNewTotalDistanceMiles());
		values.put(KEY_PreviousMissedTimeWindowCount, data.getPreviousMissedTimeWindowCount());
		values.put(KEY_NewMissedTimeWindowCount, data.getNewMissedTimeWindowCount());
		values.put(KEY_PreviousMissedTimeWindowDuration, data.getPreviousTotalMissedTimeWindowDurationMilliseconds());
		values.put(KEY_NewMissedTimeWindowDuration, data.getNewTotalMissedTimeWindowDurationMilliseconds());
		values.put(KEY_PreviousTotalCost, data.getPreviousTotalCost());
		values.put(KEY_NewTotalCost, data.getNewTotalCost());
		// The generation time is written through the base class date helper and read back through
		// getDate, so both sides share one stored date form.
		putDate(values, KEY_GeneratedTime, data.getGeneratedTime());
		// The stop sequence is flattened into a single text column, and on read setSequenceList
		// receives that same string to rebuild the list.
		values.put(KEY_StopSequenceList, data.getSequenceListAsString());

		return values;
	}

	@Override
	public RouteOptimization getData(Cursor cursor)
	{
		RouteOptimization data = new RouteOptimization();
		data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
		// The server key comes back with getLong, so the value written from getServerKey must fit
		// a 64-bit integer column.
		data.setServerKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey)));
		data.setPreviousTotalTimeMilliseconds(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_PreviousTotalTime)));
		data.setNewTotalTimeMilliseconds(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_NewTotalTime)));
		data.setPreviousTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_PreviousTotalDistance)));
		data.setNewTotalDistanceMiles(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_NewTotalDistance)));
		data.setPreviousMissedTimeWindowCount(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PreviousMissedTimeWindowCount)));
		data.setNewMissedTimeWindowCount(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_NewMissedTimeWindowCount)));
		data.setPreviousTotalMissedTimeWindowDurationMilliseconds(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_PreviousMissedTimeWindowDuration)));
		data.setNewTotalMissedTimeWindowDurationMilliseconds(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_NewMissedTimeWindowDuration)));
		data.setPreviousTotalCost(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_PreviousTotalCost)));
		data.setNewTotalCost(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_NewTotalCost)));
		data.setGeneratedTime(getDate(cursor, KEY_GeneratedTime));
		data.setSequenceList(cursor.getString(cursor.getColumnIndexOrThrow(KEY_StopSequenceList)));

		return data;
	}
}
