package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.ApplicationState;
import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.Locale;

/**
 * Stores state for the application.
 */
public class ApplicationStateDataAccess extends DatabaseDataAccess<ApplicationState> {
    public static final String TABLE_NAME = "ApplicationState";

    public static final String KEY_Name = "Name";
    public static final String KEY_Value = "Value";

    private static final int PARAM_SELECT_BY_NAME_NAME = 1;
    private static final int PARAM_UPSERT_BY_NAME_NAME = 1;
    private static final int PARAM_UPSERT_BY_NAME_VALUE = 2;

    /**
     * The outer SELECT wraps the lookup so it always returns one row, holding null when the name
     * is missing, which lets simpleQueryForString return null instead of failing.
     */
    private static final String QUERY_SELECT_BY_NAME = String.format(Locale.US,
            "SELECT(SELECT %1$s FROM %2$s WHERE %3$s=:%3$s LIMIT 1)[Value]",
            KEY_Value, TABLE_NAME, KEY_Name);
    /**
     * INSERT OR REPLACE reuses the row id found by name, so a known name keeps its id and a new
     * name gets a fresh one; this assumes at most one row per name.
     */
    private static final String QUERY_UPSERT_BY_NAME = String.format(Locale.US,
            "INSERT OR REPLACE INTO %1$s (%2$s,%3$s,%4$s) VALUES ((SELECT %2$s FROM %1$s WHERE %3$s=:%3$s),:%3$s,:%4$s)",
            TABLE_NAME, KEY_ID, KEY_Name, KEY_Value);

    /**
     * Precompiled statement that returns a value for a name.
     */
    private final SQLiteStatement _selectByNameStatement;

    /**
     * Precompiled statement that inserts or replaces a name, value entry.
     */
    private final SQLiteStatement _upsertByNameStatement;

    /**
     * Instantiates a new instance of the {@link ApplicationStateDataAccess} class.
     */
    public ApplicationStateDataAccess(DatabaseConnection connection) {
        super(connection, TABLE_NAME);

        // The statements are compiled once per instance and reused, so bindings from one call stay
        // until the next call binds again.
        _selectByNameStatement = _databaseConnection.compileStatement(QUERY_SELECT_BY_NAME);
        _upsertByNameStatement = _databaseConnection.compileStatement(QUERY_UPSERT_BY_NAME);
    }

    @Override
    protected ContentValues prepareForInsert(ApplicationState data) {
        ContentValues values = new ContentValues();
        values.put(KEY_Name, data.getName());
        values.put(KEY_Value, data.getValueAsString());

        return values;
    }

    @Override
    protected ApplicationState getData(Cursor cursor) {
        ApplicationState data = new ApplicationState(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Name)));
        data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))));
        data.setValueAsString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Value)));

        return data;
    }

    /**
     * Retrieve the first {@link ApplicationState} object whose {@link ApplicationState#getName()} is equal to the
     * specified value.
     *
     * @param name Value to query by
     * @return First found {@link ApplicationState}, if any
     */
    public ApplicationState retrieveFirst(String name) {
        Cursor cursor = null;

        String selection = KEY_Name + "=?";
        String[] selectionArgs = new String[]{name};

        try {
            cursor = _databaseConnection.query(_table, null, selection, selectionArgs, null, null, null);

            return getFirst(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int update(ApplicationState data) {
        ContentValues values = new ContentValues();
        values.put(KEY_Value, data.getValueAsString());

        return update(data.getKey(), values);
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, int value) {
        // All values are stored as strings; the typed getters parse them back.
        setValueForName(name, String.valueOf(value));
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, long value) {
        setValueForName(name, String.valueOf(value));
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, float value) {
        setValueForName(name, String.valueOf(value));
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, double value) {
        setValueForName(name, String.valueOf(value));
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, boolean value) {
        setValueForName(name, String.valueOf(value));
    }

    /**
     * Set the value of a application state.
     *
     * @param name  The application state name.
     * @param value The application state value.
     */
    public void setValueForName(String name, String value) {
        _upsertByNameStatement.bindString(PARAM_UPSERT_BY_NAME_NAME, name);
        _upsertByNameStatement.bindString(PARAM_UPSERT_BY_NAME_VALUE, value);
        // Runs the upsert; the row id it returns is not used.
        _upsertByNameStatement.executeInsert();
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public int getValueForName(String name, int defaultValue) {
        // A stored value that is not a valid int throws NumberFormatException rather than
        // returning the default.
        return Integer.valueOf(getValueForName(name, String.valueOf(defaultValue)));
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public long getValueForName(String name, long defaultValue) {
        return Long.valueOf(getValueForName(name, String.valueOf(defaultValue)));
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public float getValueForName(String name, float defaultValue) {
        return Float.valueOf(getValueForName(name, String.valueOf(defaultValue)));
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public double getValueForName(String name, double defaultValue) {
        // Doubles round trip through String.valueOf, so for example 1234.5 is stored as "1234.5"
        // and parsed back exactly.
        return Double.valueOf(getValueForName(name, String.valueOf(defaultValue)));
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public boolean getValueForName(String name, boolean defaultValue) {
        // Any stored text other than "true", ignoring case, reads back as false rather than the
        // default.
        return Boolean.valueOf(getValueForName(name, String.valueOf(defaultValue)));
    }

    /**
     * Get the value for an application state.
     *
     * @param name         The application state name.
     * @param defaultValue The default value, if the name is not found.
     * @return The value for the specified name or the default value.
     */
    public String getValueForName(String name, String defaultValue) {
        _selectByNameStatement.bindString(PARAM_SELECT_BY_NAME_NAME, name);

        // Null here means no row has the name, thanks to the wrapping SELECT in
        // QUERY_SELECT_BY_NAME.
        String value = _selectByNameStatement.simpleQueryForString();
        if (value != null) {
            return value;
        }

        return defaultValue;
    }
}
