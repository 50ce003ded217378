/*
 * Maps StopCancelCode entities to the StopCancelCode table, storing the code, its description and
 * the id of its region. When a row is read, only the region id is restored, set on the object
 * returned by getRegion(). The column-name constants are public, so code outside this class can
 * use them.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.StopCancelCode;

public class StopCancelCodeDataAccess extends DatabaseDataAccess<StopCancelCode>
{
    public static final String TABLE_NAME = "StopCancelCode";

    public static final String KEY_RegionId = "RegionId";
    public static final String KEY_Code = "Code";
    public static final String KEY_Description = "Description";

    public StopCancelCodeDataAccess(final DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);
    }

    /**
     * Calls getRegion().getId(), so the code must carry a region object before it is saved.
     */
    @Override
    public ContentValues prepareForInsert(StopCancelCode stopCancelCode)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_RegionId, stopCancelCode.getRegion().getId());
        contentValues.put(KEY_Code, stopCancelCode.getCode());
        contentValues.put(KEY_Description, stopCancelCode.getDescription());

        return contentValues;
    }

    /**
     * Rebuilds a code from the current row, including its _id key. All three named columns must be
     * in the cursor or getColumnIndexOrThrow throws.
     */
    @Override
    public StopCancelCode getData(Cursor cursor)
    {
        StopCancelCode code = new StopCancelCode();

        code.getKey().setValue(
                cursor.getLong(
                        cursor.getColumnIndexOrThrow("_id")));

        code.getRegion().setId(
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));

        code.setCode(
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));

        code.setDescription(
                cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        return code;
    }

}
