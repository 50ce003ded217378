/*
 * Stores route optimization rejection reason codes, each with a region identifier, a code and a
 * description, in their own table. prepareForInsert writes those three columns, and getData reads
 * them back together with the row _id.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.RouteOptimizationRejectionReasonCode;

public class RouteOptimizationRejectionReasonCodeDataAccess extends DatabaseDataAccess<RouteOptimizationRejectionReasonCode>
{

	private static final String TABLE_NAME = "RouteOptimizationRejectionReasonCode";
	private static final String KEY_RegionId = "RegionId";
	private static final String KEY_Code = "Code";
	private static final String KEY_Description = "Description";

	public RouteOptimizationRejectionReasonCodeDataAccess(DatabaseConnection dc)
	{
		super(dc, TABLE_NAME);
	}

	@Override
	public RouteOptimizationRejectionReasonCode getData(Cursor cursor)
	{
		RouteOptimizationRejectionReasonCode code = new RouteOptimizationRejectionReasonCode();
		// Fills the key and region objects the new code already holds instead of replacing them,
		// so both must be non-null after construction. Only the region identifier is restored, not
		// any other region fields.
		code.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		code.getRegion().setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
		code.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
		code.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

		return code;
	}

	@Override
	public ContentValues prepareForInsert(RouteOptimizationRejectionReasonCode code)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_RegionId, code.getRegion().getId());
		values.put(KEY_Code, code.getCode());
		values.put(KEY_Description, code.getDescription());

		return values;
	}

}
