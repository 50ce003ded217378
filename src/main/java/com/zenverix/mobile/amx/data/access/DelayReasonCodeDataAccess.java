/*
 * Maps DelayReasonCode entities to rows of the DelayReasonCode table. prepareForInsert flattens
 * each code's region to its id and adds the code and description, and getData rebuilds the entity
 * from one cursor row for the base class's queries. Unlike CopilotEquipmentTypeDataAccess, this
 * class creates no table, so the table must already exist.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.DelayReasonCode;

public class DelayReasonCodeDataAccess extends DatabaseDataAccess<DelayReasonCode> {
	
    private static final String TABLE_NAME = "DelayReasonCode";
	
	private static final String KEY_RegionId   = "RegionId";
	private static final String KEY_Code 	   = "Code";
	private static final String KEY_Description = "Description";

	public DelayReasonCodeDataAccess(DatabaseConnection databaseConnection) {
		super(databaseConnection, TABLE_NAME);
	}

	/* (non-Javadoc)
	 * @see com.zenverix.mobile.base.data.access.DatabaseDataAccess#prepareForInsert(com.zenverix.mobile.base.data.DataEntity)
	 */
	@Override
	public ContentValues prepareForInsert(DelayReasonCode delayReasonCode) {

		ContentValues initialValues = new ContentValues();
		// Only the region's id is stored, and getRegion must not return null here.
		initialValues.put(KEY_RegionId, delayReasonCode.getRegion().getId());
		initialValues.put(KEY_Code, delayReasonCode.getCode());
		initialValues.put(KEY_Description, delayReasonCode.getDescription());

		return initialValues;
	}

	/* (non-Javadoc)
	 * @see com.zenverix.mobile.base.data.access.DatabaseDataAccess#getData(android.database.Cursor)
	 */
	@Override
	public DelayReasonCode getData(Cursor cursor) {
		DelayReasonCode delayReasonCode = new DelayReasonCode();
		
		delayReasonCode.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
		// The id is set on the Region object the new entity already holds rather than on a new
		// one, so DelayReasonCode's constructor must supply a non-null region.
		delayReasonCode.getRegion().setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
		delayReasonCode.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
		delayReasonCode.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

		return delayReasonCode;
	}
}
