/*
 * Stores print template metadata (server key, name and hash) as table rows, while
 * writeRecordContents streams the template text to the record's backing file, so the contents are
 * never put into a table column.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.FileBackedDatabaseDataAccess;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Data access class for interacting with Print Templates database table.
 * Each print template record is additionally backed by a corresponding file
 * which is responsible for holding the raw contents of the print template.
 */
public class PrintTemplateDataAccess extends FileBackedDatabaseDataAccess<PrintTemplate>
{
    public static final String TABLE_NAME = "PrintTemplate";
    public static final String KEY_Server_Key = "ServerKey";
    public static final String KEY_Name = "Name";
    public static final String KEY_Hash = "Hash";

    public PrintTemplateDataAccess(DatabaseConnection connection)
    {
        super(connection, TABLE_NAME);
    }

    /**
     * The hash is saved in its string form, and getData parses it back with
     * PlatformIndependentHash.fromString.
     */
    @Override
    public ContentValues prepareForInsert(PrintTemplate printTemplate)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_Server_Key, printTemplate.getServerKey().getValue());
        values.put(KEY_Name, printTemplate.getName());
        values.put(KEY_Hash, printTemplate.getHash().getValueAsString());

        return values;
    }

    /**
     * Reads only table columns, so the template built here carries its key, name, server key and
     * hash but no contents.
     */
    @Override
    public PrintTemplate getData(Cursor cursor)
    {
        PrintTemplate printTemplate = new PrintTemplate();
        printTemplate.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        printTemplate.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Name)));
        printTemplate.getServerKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_Server_Key)));
        printTemplate.setHash(PlatformIndependentHash.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Hash))));

        return printTemplate;
    }

    @Override
    protected void writeRecordContents(PrintTemplate record, OutputStream output) throws IOException
    {
        // String.getBytes() with no charset encodes with the platform default charset, so the
        // file's bytes depend on that setting.
        output.write(record.getContents().getBytes());
    }
}
