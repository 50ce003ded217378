/*
 * Maps Equipment entities to the Equipment table and adds queries over it: by assignment flag, by
 * identity and for trailers, plus a bulk reset of the assignment flag. The trailer query checks
 * the EquipmentType table and its IsPowerUnit column, so it depends on EquipmentTypeDataAccess's
 * table and column names. Every query turns its cursor into entities with the base getAll and
 * closes the cursor in a finally block.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.Equipment;
import com.zenverix.mobile.base.entities.EquipmentIdentity;

import java.util.List;
import java.util.Locale;

/**
 * Handles persistence for {@link Equipment}
 */
public class EquipmentDataAccess extends DatabaseDataAccess<Equipment>
{
    public static final String TABLE_NAME = "Equipment";

    public static final String KEY_Id = "EquipmentId";
    public static final String KEY_EquipmentTypeId = "EquipmentTypeId";
    public static final String KEY_IsAssigned = "IsAssigned";
    public static final String KEY_ServerKey = "ServerKey";

    public EquipmentDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(Equipment equipment)
    {
        ContentValues cv = new ContentValues();

        cv.put(KEY_Id, equipment.getId());
        cv.put(KEY_EquipmentTypeId, equipment.getEquipmentTypeId());
        cv.put(KEY_IsAssigned, equipment.isAssigned());
        cv.put(KEY_ServerKey, equipment.getServerKey());

        return cv;
    }

    @Override
    public Equipment getData(Cursor cursor)
    {
        Equipment equipment = new Equipment();

        equipment.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        equipment.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Id)));
        equipment.setEquipmentTypeId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EquipmentTypeId)));
        equipment.setIsAssigned(getBoolean(cursor, KEY_IsAssigned));
        equipment.setServerKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ServerKey)));

        return equipment;
    }

    public List<Equipment> retrieveByIsAssigned(boolean isAssigned)
    {
        String whereClause = String.format(Locale.US, "%s = ?", KEY_IsAssigned);
        String[] whereArgs = new String[] { isAssigned ? "1" : "0" };
        // The query runs before the try, so the finally block only closes a cursor that was
        // actually created.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);

        try
        {
            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public void unassignAll()
    {
        // One UPDATE with no WHERE clause clears the flag on every row at once.
        String sql = "UPDATE " + TABLE_NAME +  " SET " + KEY_IsAssigned + " = ?";
        String[] bindArgs = new String[] { "0" };

        _databaseConnection.execRaw(sql, bindArgs);
    }

    public Equipment retrieveByIdentity(EquipmentIdentity equipmentIdentity)
    {
        String whereClause;
        String[] whereArgs;
        // With a type id, the match accepts rows of that type or rows whose type is NULL; without
        // one, only EquipmentId is compared. Example: identity T12 with type REEFER matches rows
        // (T12, REEFER) and (T12, NULL) but not (T12, DRY).
        if (equipmentIdentity.getEquipmentTypeId() != null)
        {
            whereClause = String.format(Locale.US,
                                        "%1$s = ? AND (%2$s = ? OR %2$s IS NULL)",
                                        KEY_Id,
                                        KEY_EquipmentTypeId);
            whereArgs = new String[]{equipmentIdentity.getId(), equipmentIdentity.getEquipmentTypeId()};
        }
        else
        {
            whereClause = String.format(Locale.US, "%s = ?", KEY_Id);
            whereArgs = new String[] { equipmentIdentity.getId() } ;
        }
        Cursor cursor = _databaseConnection.query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);

        try
        {
            List<Equipment> retVal = getAll(cursor);
            // No match returns null; with several matches the first in cursor order is used, since
            // no order is given.
            if (retVal.size() <= 0)
            {
                return null;
            }
            return retVal.get(0);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    public List<Equipment> retrieveTrailers()
    {
        Cursor cursor = null;

        try
        {
            // A row counts as a trailer when its type id is NULL or empty, or when an
            // EquipmentType row with that id has IsPowerUnit = 0. A row whose type id has no
            // EquipmentType row at all is left out.
            String sql = String.format(Locale.US,
                                       "SELECT t1.* FROM %s AS t1 WHERE t1.%s IS NULL OR t1.%s = '' OR EXISTS " +
                                               "(SELECT * FROM %s AS t2 WHERE t2.%s = t1.%s AND t2.%s = 0)",
                                       EquipmentDataAccess.TABLE_NAME,
                                       EquipmentDataAccess.KEY_EquipmentTypeId,
                                       EquipmentDataAccess.KEY_EquipmentTypeId,
                                       EquipmentTypeDataAccess.TABLE_NAME,
                                       EquipmentTypeDataAccess.KEY_Id,
                                       KEY_EquipmentTypeId,
                                       EquipmentTypeDataAccess.Key_IsPowerUnit);
            // All names are constants formatted into the SQL, so no bind arguments are passed.
            cursor = _databaseConnection.rawQuery(sql, null);

            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
