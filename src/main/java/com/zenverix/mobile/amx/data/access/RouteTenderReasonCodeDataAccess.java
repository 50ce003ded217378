/*
 * Holds route tender reason codes in the RouteTenderReasonCode table, one region identifier, code
 * and description per row. The column layout and the mapping in both directions match the
 * rejection reason code access class column for column.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.RouteTenderReasonCode;

public class RouteTenderReasonCodeDataAccess extends DatabaseDataAccess<RouteTenderReasonCode>
{

	private static final String TABLE_NAME = "RouteTenderReasonCode";
	private static final String KEY_RegionId = "RegionId";
	private static final String KEY_Code = "Code";
	private static final String KEY_Description = "Description";

	public RouteTenderReasonCodeDataAccess(DatabaseConnection dc)
	{
		super(dc, TABLE_NAME);
	}

	@Override
	public RouteTenderReasonCode getData(Cursor cursor)
	{
		RouteTenderReasonCode code = new RouteTenderReasonCode();
		// Writes into the key and region objects supplied by the new entity, which therefore must
		// not be null. The region comes back with only its identifier set.
		code.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		code.getRegion().setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
		code.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
		code.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

		return code;
	}

	@Override
	public ContentValues prepareForInsert(RouteTenderReasonCode code)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_RegionId, code.getRegion().getId());
		values.put(KEY_Code, code.getCode());
		values.put(KEY_Description, code.getDescription());

		return values;
	}

}
