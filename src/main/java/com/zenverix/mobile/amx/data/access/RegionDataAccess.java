/*
 * Converts Region entities to and from rows of the Region table. prepareForInsert writes
 * identifier, description and server key, and getData copies them back along with the row's _id.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.Region;

public class RegionDataAccess extends DatabaseDataAccess<Region> {
	
	public RegionDataAccess(DatabaseConnection databaseConnection) {
		super(databaseConnection, TABLE_NAME);
	}

	public static final String TABLE_NAME = "Region";
	/**
	 * The column names are private, unlike TABLE_NAME, so other classes can name the table but not
	 * its columns.
	 */
	private static final String KEY_Identifier = "Identifier";
	private static final String KEY_Description = "Description";
	private static final String KEY_ServerKey = "ServerKey";
	
	@Override
	protected ContentValues prepareForInsert(Region data) {
		ContentValues values = new ContentValues();
		
		values.put(KEY_Identifier, data.getId());
		values.put(KEY_Description, data.getDescription());
		values.put(KEY_ServerKey, data.getServerKey().getValue());
		
		return values;
	}

	@Override
	protected Region getData(Cursor cursor) {
		Region data = new Region();
		
		// Writes into the key and server-key objects the new Region already holds rather than
		// replacing them, so both getters must return non-null objects after the no-argument
		// constructor.
		data.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		data.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Identifier)));
		data.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));
		data.getServerKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey)));
		
		return data;
	}

}
