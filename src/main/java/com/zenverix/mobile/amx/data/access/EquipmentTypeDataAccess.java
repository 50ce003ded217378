/*
 * Maps EquipmentType entities to the EquipmentType table and reads them back, either by type id or
 * as the list of trailer types. Each row stores the type's description, weight, dimensions,
 * commercial-restriction and power-unit flags, and server key. Types with IsPowerUnit = 0 count as
 * trailer types, both here and in EquipmentDataAccess's trailer query, which is built from this
 * class's TABLE_NAME, KEY_Id and Key_IsPowerUnit.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.EquipmentType;

import java.util.ArrayList;
import java.util.List;

public class EquipmentTypeDataAccess extends DatabaseDataAccess<EquipmentType>
{
    public static final String TABLE_NAME = "EquipmentType";

    /**
     * The type's text id; Equipment rows point to it through their own EquipmentTypeId column.
     */
    public static final String KEY_Id = "EquipmentTypeId";
    public static final String KEY_Description = "Description";
    public static final String Key_Weight = "Weight";
    public static final String Key_Width = "Width";
    public static final String Key_Length = "Length";
    public static final String Key_Height = "Height";
    public static final String Key_HasCommercialRestrictions = "HasCommercialRestrictions";
    /**
     * Referenced from EquipmentDataAccess.retrieveTrailers, so renaming this column changes that
     * query as well.
     */
    public static final String Key_IsPowerUnit = "IsPowerUnit";
    public static final String Key_ServerKey = "ServerKey";

    public EquipmentTypeDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(EquipmentType equipmentType)
    {
        ContentValues cv = new ContentValues();

        cv.put(KEY_Id, equipmentType.getId());
        cv.put(KEY_Description, equipmentType.getDescription());
        cv.put(Key_Weight, equipmentType.getWeight());
        cv.put(Key_Width, equipmentType.getWidth());
        cv.put(Key_Height, equipmentType.getHeight());
        cv.put(Key_Length, equipmentType.getLength());
        cv.put(Key_HasCommercialRestrictions, equipmentType.hasCommercialRestrictions());
        cv.put(Key_IsPowerUnit, equipmentType.isPowerUnit());
        cv.put(Key_ServerKey, equipmentType.getServerKey());

        return cv;
    }

    @Override
    public EquipmentType getData(Cursor cursor)
    {
        EquipmentType equipmentType = new EquipmentType();

        // The local key comes from the row's _id, which is separate from the text id in KEY_Id.
        equipmentType.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        equipmentType.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Id)));
        equipmentType.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));
        equipmentType.setWeight(cursor.getDouble(cursor.getColumnIndexOrThrow(Key_Weight)));
        equipmentType.setLength(cursor.getDouble(cursor.getColumnIndexOrThrow(Key_Length)));
        equipmentType.setWidth(cursor.getDouble(cursor.getColumnIndexOrThrow(Key_Width)));
        equipmentType.setHeight(cursor.getDouble(cursor.getColumnIndexOrThrow(Key_Height)));
        equipmentType.setHasCommercialRestrictions(getBoolean(cursor, Key_HasCommercialRestrictions));
        equipmentType.setIsPowerUnit(getBoolean(cursor, Key_IsPowerUnit));
        equipmentType.setServerKey(cursor.getLong(cursor.getColumnIndexOrThrow(Key_ServerKey)));

        return equipmentType;
    }

    public EquipmentType retrieveById(String equipmentTypeId)
    {
        Cursor cursor = null;
        EquipmentType retVal = null;

        try
        {
            // The query filters and orders on EquipmentTypeId, and the base getFirst turns the
            // cursor into the result; if the cursor is null the method returns null.
            cursor = _databaseConnection.query(_table, null, KEY_Id + " = ?", new String[] { equipmentTypeId }, null, null, KEY_Id);

            if (cursor != null)
            {
                retVal = getFirst(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return retVal;
    }

    public List<EquipmentType> getTrailerTypes()
    {
        List<EquipmentType> retVal = new ArrayList<EquipmentType>();

        Cursor cursor = null;

        try
        {
            // The power-unit filter compares with the literal 0, so no bind arguments are needed.
            cursor = _databaseConnection.query(_table, null, Key_IsPowerUnit + " = 0", null, null, null, null);

            if (cursor != null)
            {
                // retVal starts as an empty list, so a null cursor yields an empty list rather
                // than null.
                retVal = getAll(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return retVal;
    }
}
