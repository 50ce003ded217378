/*
 * Maps quantity reason codes between entity objects and rows of the QuantityReasonCode table for
 * the shared database-access base class. prepareForInsert flattens an entity into column values,
 * and getFromCursor rebuilds one from the current cursor row. On the way back it undoes the
 * bracketed text form in which the type set was written.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.util.EnumParser;

public class QuantityReasonCodeAccess extends DatabaseDataAccess<QuantityReasonCode> {

	public static final String TABLE_NAME = "QuantityReasonCode";
	public static final String KEY_Code = "Code";
	public static final String KEY_Region = "Region";
	public static final String KEY_Description = "Description";
	public static final String KEY_Type = "Type";

	public QuantityReasonCodeAccess(DatabaseConnection databaseConnection) {
		super(databaseConnection, TABLE_NAME);
	}

	@Override
	protected ContentValues prepareForInsert(QuantityReasonCode data) {
		ContentValues values = new ContentValues();

		// The region is stored only by its identifier and rebuilt on read through the Region
		// string constructor, so no other region fields are kept in this table.
		values.put(KEY_Region, data.getRegion().getId());
		values.put(KEY_Code, data.getCode());
		values.put(KEY_Description, data.getDescription());
		values.put(KEY_Type, data.getType().toString());

		return values;
	}

	@Override
	protected QuantityReasonCode getData(Cursor cursor) {
		return getFromCursor(cursor);
	}

	public static QuantityReasonCode getFromCursor(Cursor cursor) {
		QuantityReasonCode data = new QuantityReasonCode();
		// The _id column is read back here but is never put by prepareForInsert.
		data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
		data.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
		data.setRegion(new Region(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region))));
		data.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        // The stored type set is wrapped in brackets; strip them before parsing
        String rawTypeString = cursor.getString(cursor.getColumnIndexOrThrow(KEY_Type));
        // The stored text comes from getType().toString(), so a value such as "[X, Y]" becomes "X,
        // Y" before parsing. A null value, or one shorter than two characters, makes this step
        // throw.
        String trimmedTypeString = rawTypeString.substring(1, rawTypeString.length() - 1);
		data.setType(EnumParser.readEnumSet(trimmedTypeString, QuantityReasonCode.CodeType.class, EnumParser.EnumSeparator.COMMA));

		return data;
	}

}
