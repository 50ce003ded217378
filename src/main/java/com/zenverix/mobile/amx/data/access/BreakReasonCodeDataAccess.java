/*
 * Maps BreakReasonCode entities to and from rows of the BreakReasonCode table for the inherited
 * base-class operations. prepareForInsert writes the region id, code and description. getData
 * reads them back together with the row id.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.BreakReasonCode;

/**
 * {@link DatabaseDataAccess} implementation for loading and writing {@link BreakReasonCode} objects.
 */
public class BreakReasonCodeDataAccess extends DatabaseDataAccess<BreakReasonCode> {
    private static final String TABLE_NAME = "BreakReasonCode";

    private static final String KEY_RegionId = "RegionId";
    private static final String KEY_Code = "Code";
    private static final String KEY_Description = "Description";

    public BreakReasonCodeDataAccess(DatabaseConnection connection) {
        super(connection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(BreakReasonCode data) {
        ContentValues initialValues = new ContentValues();

        // Only the id of the nested region object is stored, so other region fields are not kept
        // in this table.
        initialValues.put(KEY_RegionId, data.getRegion().getId());
        initialValues.put(KEY_Code, data.getCode());
        initialValues.put(KEY_Description, data.getDescription());

        return initialValues;
    }

    @Override
    public BreakReasonCode getData(Cursor cursor) {
        BreakReasonCode data = new BreakReasonCode();

        // The row id is written into the key object the entity already holds rather than into a
        // new PrimaryKey.
        data.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID)));
        // Fills the region that the new entity already holds and sets only its id.
        data.getRegion().setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        data.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
        data.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        return data;
    }
}
