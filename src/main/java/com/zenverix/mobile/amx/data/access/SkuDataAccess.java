/*
 * Maps Sku entities to and from rows of the Sku table, with one column per field plus the _id row
 * key. getById finds a Sku by its SkuId text column and maps the first matching row with the same
 * getData.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.Sku;

import java.util.Locale;

public class SkuDataAccess extends DatabaseDataAccess<Sku>
{
    public static final String TABLE_NAME = "Sku";

    private static final String KEY_PackageTypeId = "PackageTypeId";
    private static final String KEY_PackageTypeDescription = "PackageTypeDescription";
    private static final String KEY_Id = "SkuId";
    private static final String KEY_Description = "Description";
    private static final String KEY_ServerKey = "ServerKey";

    public SkuDataAccess(DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);
    }

    /**
     * Writes each field into its own column; the row key (_id) is not included here.
     */
    @Override
    public ContentValues prepareForInsert(Sku sku)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put(KEY_PackageTypeId, sku.getPackageTypeId());
        contentValues.put(KEY_PackageTypeDescription, sku.getPackageTypeDescription());
        contentValues.put(KEY_Id, sku.getId());
        contentValues.put(KEY_Description, sku.getDescription());
        contentValues.put(KEY_ServerKey, sku.getServerKey());

        return contentValues;
    }

    /**
     * getColumnIndexOrThrow fails with IllegalArgumentException when a column is missing, so the
     * cursor must include every column (getById passes a null projection). ServerKey is read back
     * as a long.
     */
    @Override
    public Sku getData(Cursor cursor)
    {
        Sku sku = new Sku();

        sku.getKey().setValue(
                cursor.getLong(cursor.getColumnIndexOrThrow(
                        "_id")));

        sku.setId(
                cursor.getString(cursor.getColumnIndexOrThrow(
                        KEY_Id)));

        sku.setDescription(
                cursor.getString(cursor.getColumnIndexOrThrow(
                        KEY_Description)));

        sku.setPackageTypeId(
                cursor.getString(cursor.getColumnIndexOrThrow(
                        KEY_PackageTypeId)));

        sku.setPackageTypeDescription(
                cursor.getString(cursor.getColumnIndexOrThrow(
                        KEY_PackageTypeDescription)));

        sku.setServerKey(
                cursor.getLong(cursor.getColumnIndexOrThrow(
                        KEY_ServerKey)));

        return sku;
    }


    /**
     * Matches SkuId through a bound "?" parameter. It returns the first matching row, or null when
     * none match; if several rows share the id, only one is returned. The finally block closes the
     * cursor on every path, including a throw inside getData.
     */
    public Sku getById(final String skuId)
    {
        Cursor cursor = null;

        try
        {
            final String criteria = String.format(
                    Locale.US,
                    "%s = ?",
                    KEY_Id
                                                 );
            cursor = _databaseConnection.query(
                    TABLE_NAME,
                    null,
                    criteria,
                    new String[]{skuId},
                    null,
                    null,
                    null
                                              );
            if (cursor.moveToFirst())
            {
                return getData(cursor);
            }

            return null;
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
