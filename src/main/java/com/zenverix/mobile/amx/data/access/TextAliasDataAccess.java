/*
 * Stores key and value text pairs in the TextAlias table and looks up a value by its key.
 * prepareForInsert and getData map the two columns both ways, and retrieveAliasValue queries by
 * key, then reads the value from the first matching row before closing the cursor.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.TextAlias;

import java.util.Locale;

public class TextAliasDataAccess extends DatabaseDataAccess<TextAlias>
{
    // Constants
    public static final String TABLE_NAME   = "TextAlias";
    public static final String KEY_AliasKey         = "AliasKey";
    public static final String Key_AliasValue       = "AliasValue";

    public TextAliasDataAccess(DatabaseConnection databaseConnection) {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(TextAlias textAlias) {
        ContentValues result = new ContentValues();
        result.put(KEY_AliasKey, textAlias.getAliasKey());
        result.put(Key_AliasValue, textAlias.getAliasValue());
        return result;
    }

    @Override
    public TextAlias getData(Cursor cursor) {
        // Only the two text columns are read. Unlike the other mappers here, no _id is set on the
        // entity.
        TextAlias result = new TextAlias();
        result.setAliasKey(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AliasKey)));
        result.setAliasValue(cursor.getString(cursor.getColumnIndexOrThrow(Key_AliasValue)));
        return result;
    }

    /**
     * Retrieves the alias value for the provided alias key.
     * @param aliasKey Key to search for in the TextAlias table.
     * @return The text value for the aliasKey provided
     */
    public String retrieveAliasValue(String aliasKey)
    {
        Cursor c = null;

        try
        {
            // The key is bound as a parameter, so its text is compared literally.
            String where = String.format(Locale.US, "%1$s = ?", KEY_AliasKey);
            c = _databaseConnection.query(TABLE_NAME, null, where, new String[]{aliasKey}, null, null, null);
            // Only the first match is used. With no match, get(0) on the empty list throws rather
            // than returning null.
            return getAll(c).get(0).getAliasValue();
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }
    }
}
