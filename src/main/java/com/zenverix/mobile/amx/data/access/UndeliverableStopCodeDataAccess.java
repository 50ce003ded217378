/*
 * Maps undeliverable stop codes, each made of a region id, a code and a description, to and from
 * the UndeliverableStopCode table. Writes go through prepareForInsert and reads through getData,
 * and the class adds no query methods of its own.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.UndeliverableStopCode;

public class UndeliverableStopCodeDataAccess extends DatabaseDataAccess<UndeliverableStopCode>
{
    // Constants
    public static final String TABLE_NAME = "UndeliverableStopCode";

    public static final String KEY_RegionId   = "RegionId";
    public static final String KEY_Code         = "Code";
    public static final String KEY_Description  = "Description";


    public UndeliverableStopCodeDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }


    @Override
    public ContentValues prepareForInsert(UndeliverableStopCode undeliverable)
    {
        ContentValues result = new ContentValues();
        // The region's id is stored flat in the RegionId column, not as a reference to a region
        // row.
        result.put(KEY_RegionId, undeliverable.getRegion().getId());
        result.put(KEY_Code, undeliverable.getCode());
        result.put(KEY_Description, undeliverable.getDescription());

        return result;
    }


    @Override
    public UndeliverableStopCode getData(Cursor cursor)
    {
        UndeliverableStopCode result = new UndeliverableStopCode();
        // getKey() and getRegion() are written through directly, so a newly constructed entity
        // must already hold both objects. The region gets back only its id.
        result.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        result.getRegion().setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        result.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
        result.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        return result;
    }
}
