/*
 * Maps CannedTextMessage entities to and from rows of the CannedTextMessage table. It also exposes
 * a raw cursor over all messages sorted by text, and a static mapper that turns the current cursor
 * row into an entity.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.CannedTextMessage;
import com.zenverix.mobile.base.entities.PrimaryKey;

public class CannedTextMessageDataAccess extends DatabaseDataAccess<CannedTextMessage> {
    public static final String TABLE_NAME = "CannedTextMessage";

    /**
     * This Id column holds the message's own id and is separate from the row key read through
     * KEY_ID.
     */
    public static final String KEY_CannedMessageId = "Id";
    public static final String KEY_RegionId = "RegionId";
    public static final String KEY_Text = "Text";

    public CannedTextMessageDataAccess(DatabaseConnection connection) {
        super(connection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(CannedTextMessage data) {
        ContentValues values = new ContentValues();
        values.put(KEY_CannedMessageId, data.getId());
        values.put(KEY_RegionId, data.getRegionId());
        values.put(KEY_Text, data.getText());

        return values;
    }

    @Override
    public CannedTextMessage getData(Cursor cursor) {
        CannedTextMessage data = new CannedTextMessage();
        data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))));
        data.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CannedMessageId)));
        data.setRegionId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        data.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
        return data;
    }

    /**
     * Returns an open cursor ordered by the Text column. The caller owns it and must close it.
     */
    public Cursor selectAll() {
        return _databaseConnection.query(TABLE_NAME, null, null, null, null, null, KEY_Text);
    }

    /**
     * Performs the same column mapping as getData but needs no instance, so a cursor from
     * selectAll can be read row by row.
     */
    public static CannedTextMessage getFromCursor(Cursor cursor) {
        CannedTextMessage data = new CannedTextMessage();
        data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))));
        data.setId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_CannedMessageId)));
        data.setRegionId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_RegionId)));
        data.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
        return data;
    }
}
