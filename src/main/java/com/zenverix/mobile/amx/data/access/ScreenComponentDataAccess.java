/*
 * Stores screen components in the ScreenComponent table and returns them filtered by configuration
 * type together with either a display or a component type. The enum fields are written as their
 * names and turned back into constants with valueOf, so stored text and enum constant names must
 * match exactly. Both retrieval methods run a parameterized query, hand the cursor to getAll to
 * build the list, and then close the cursor.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;

import java.util.List;
import java.util.Locale;

public class ScreenComponentDataAccess extends DatabaseDataAccess<ScreenComponent>{

    private static String TABLE_NAME = "ScreenComponent";
    private static String KEY_PRIORITY = "Priority";
    private static String KEY_DISPLAY = "Display";
    private static String KEY_ALIAS = "Alias";
    private static String KEY_TYPE = "Type";
    private static String KEY_CONFIGURATION_TYPE = "ConfigurationType";
    private static String KEY_RELATED_SERVER_ENTITY_KEY = "RelatedServerEntityKey";

    public ScreenComponentDataAccess(DatabaseConnection databaseConnection){
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    protected ContentValues prepareForInsert(ScreenComponent data){
        ContentValues values = new ContentValues();

        values.put(KEY_ALIAS, data.getAlias());
        values.put(KEY_PRIORITY, data.getPriority());
        // String.valueOf turns a null enum into the text "null", which the matching valueOf in
        // getData cannot read. Display, type and configuration type therefore need values before
        // insert.
        values.put(KEY_DISPLAY, String.valueOf(data.getDisplay()));
        values.put(KEY_TYPE, String.valueOf(data.getType()));
        values.put(KEY_CONFIGURATION_TYPE, String.valueOf(data.getConfigurationType()));
        values.put(KEY_RELATED_SERVER_ENTITY_KEY, data.getRelatedServerEntityKey());

        return values;
    }

    @Override
    protected ScreenComponent getData(Cursor cursor){
        // The row _id is not read, so the entity's key stays as the no-argument constructor left
        // it.
        ScreenComponent data = new ScreenComponent();

        data.setAlias(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ALIAS)));
        data.setDisplay(ScreenComponentDisplay.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DISPLAY))));
        data.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PRIORITY)));
        data.setType(ScreenComponentType.valueOf(cursor.getString((cursor.getColumnIndexOrThrow(KEY_TYPE)))));
        data.setConfigurationType(ScreenConfigurationType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CONFIGURATION_TYPE))));
        data.setRelatedServerEntityKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_RELATED_SERVER_ENTITY_KEY)));

        return data;
    }

    /**
     * Filters by display and configuration type, with Priority passed in the final position, where
     * an SQLiteDatabase-style query takes its ORDER BY column. The two overloads differ only in
     * the static type of their second parameter, so passing a bare null there is ambiguous and
     * will not compile.
     */
    public List<ScreenComponent> retrieveComponents(ScreenConfigurationType configurationType, ScreenComponentDisplay display)
    {
        Cursor cursor = null;

        try{
            cursor = _databaseConnection.query(TABLE_NAME,
                null,
                String.format(Locale.US,"%s = ? AND %s = ?", KEY_DISPLAY, KEY_CONFIGURATION_TYPE),
                new String[] { String.valueOf(display), String.valueOf(configurationType)},
                    null,
                    null,
                KEY_PRIORITY);

            // getAll must finish reading every row before it returns, because the finally block
            // closes the cursor straight afterwards.
            return getAll(cursor);

        } finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Same query shape as the display overload, but it filters on the Type column. Both filter
     * values are bound as selection arguments rather than written into the SQL text.
     */
    public List<ScreenComponent> retrieveComponents(ScreenConfigurationType configurationType, ScreenComponentType type){
        Cursor cursor = null;

        try{
            cursor = _databaseConnection.query(TABLE_NAME,
                null,
                String.format(Locale.US, "%s = ? AND %s = ?", KEY_TYPE, KEY_CONFIGURATION_TYPE),
                new String[] { String.valueOf(type), String.valueOf(configurationType)},
                    null,
                    null,
                    KEY_PRIORITY);

            return getAll(cursor);

        } finally {
            if(cursor != null){
                cursor.close();
            }
        }
    }
}
