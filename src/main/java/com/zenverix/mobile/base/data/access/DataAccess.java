package com.zenverix.mobile.base.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.TimeWindow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Performs CRUD operations for a specific type of data.
 */
public abstract class DataAccess<T>
{
    /** Table definition instance for the data being manipulated */
    protected final String _table;

    /**
     * Initializes the data access instance
     * @param table Table definition instance for the data being manipulated
     */
    protected DataAccess(String table)
    {
        _table = table;   
    }

    /**
     * T to insert into the table
     * @param data Data to be inserted
     */
    public abstract void insert(T data);

    /**
     * Converts data into a ContentValues instance
     * @param data to be converted
     * @return ContentValues instance (key-value pair set resembling a row)
     */
    protected abstract ContentValues prepareForInsert(T data);

    /**
     * Inserts the data into the table
     * @param data Data to be inserted
     */
    public abstract void insertAll(List<T> data);

    /**
     * Converts each data into ContentValues instances in preparation for bulk inserts
     * @param data to be converted
     * @return Array of ContentValues instances (key-value pair sets resembling rows)
     */
    protected ContentValues[] prepareForBulkInsert(List<T> data)
    {
        // The array is sized up front, so the list must not change while it is being converted.
        ContentValues[] values = new ContentValues[data.size()];
        int index = 0;
        for (T d : data)
        {
            values[index++] = prepareForInsert(d);
        }

        return values;
    }

    /**
     * Retrieves data from the table based on the primary key value
     * @param key Key used to find the data
     * @return T found in the table
     */
    public abstract T retrieve(PrimaryKey key);

    /**
     * Retrieves the first data (record 0) in the table
     * @return T or null if never inserted
     */
    public abstract T retrieveFirst();

    /**
     * Retrieves all data (records) from the table
     * @return Data found in the table (an empty list if nothing was inserted or found)
     */
    public abstract List<T> retrieveAll();

    /**
     * Creates new or updates existing data into an instance of T
     * @param cursor Database Cursor set to the desired record
     * @return T instance from a record set
     */
    protected abstract T getData(Cursor cursor);

    /**
     * Retrieves first data from the Cursor
     * @param cursor Database query result
     * @return Instance of T or null
     */
    protected T getFirst(Cursor cursor)
    {
        // A null cursor or an empty result both yield null, so callers cannot tell "no rows" from
        // "no cursor".
        if (cursor != null && cursor.moveToFirst())
        {
            return getData(cursor);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Retrieves next data from the Cursor
     * @param cursor Database query result
     * @return Instance of T or null
     */
    protected T getNext(Cursor cursor)
    {
        // Advances the cursor before reading; at the last row this returns null rather than
        // wrapping around.
        if (cursor != null && cursor.moveToNext())
        {
            return getData(cursor);
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves all data from the Cursor
     * @param cursor Collection of records from a database
     * @return List of T instances
     */
    protected List<T> getAll(Cursor cursor)
    {
        List<T> objects = new ArrayList<T>();

        if (cursor != null)
        {
            // Starts from the cursor's current position; a fresh cursor sits before the first row,
            // so every row is read. If the cursor was already moved, the rows before it are
            // skipped.
            while (cursor.moveToNext())
            {
                T obj = getData(cursor);
                objects.add(obj);
            }
        }

        return objects;
    }

    /**
     * Deletes a record from the table based on the key value
     * @param key Key used to identify the record
     */
    public abstract void delete(PrimaryKey key);

    /**
     * Deletes all data from the table
     */
    public abstract void deleteAll();

    /**
     * Updates the record identified by the specified key
     * @param key Key which identifies the primary record to be updated
     * @param data Key value pairs of the column/new value to be set
     * @return number of rows affected
     */
    public abstract int update(PrimaryKey key, ContentValues data);

    /**
     * Converts a Date value to a single column within a ContentValues instance
     * @param values Instance to write the date value to
     * @param column Name of the column to write the date value to
     * @param value Date to be written (as milliseconds from January 1, 1970)
     */
    protected static void putDate(ContentValues values, String column, Date value)
    {
        if (value != null)
        {
            // Stored as epoch milliseconds in a long column; for example 1000 ms after the epoch
            // is stored as 1000.
            values.put(column, value.getTime());
        }
        else
        {
            values.putNull(column);
        }
    }

    /**
     * Converts a boolean value to a single column within a ContentValues instance
     * @param values Instance to write the boolean value to
     * @param column Name of the column to write the boolean value to
     * @param value boolean to be written
     */
    protected static void putBoolean(ContentValues values, String column, boolean value)
    {
        // Booleans are stored as 1 or 0; getBoolean treats any value above 0 as true.
        values.put(column, value ? 1 : 0);
    }

    /**
     * Converts a BigDecimal value to a single column within a ContentValues instance
     * @param values Instance to write the BigDecimal value to
     * @param column Name of the column to write the BigDecimal value to
     * @param value BigDecimal to be written
     */
    protected static void putBigDecimal(ContentValues values, String column, BigDecimal value)
    {
        // Stored as text via toPlainString so that no exponent form or precision loss occurs; for
        // example 1E+3 is written as "1000".
        if (value == null)
            values.putNull(column);
        else
            values.put(column, value.toPlainString());
    }

    /**
     * Converts a TimeWindow value to multiple columns within a ContentValues instance
     * @param values Instance to write the TimeWindow value to
     * @param openTimeColumn Name of the column to write the TimeWindow open time value to
     * @param closeTimeColumn Name of the column to write the TimeWindow close time value to
     * @param value TimeWindow to be written
     */
    protected static void putTimeWindow(ContentValues values, String openTimeColumn, String closeTimeColumn, TimeWindow value)
    {
        // The window itself must not be null; null open or close times are stored as SQL NULL.
        putDate(values, openTimeColumn, value.getOpen());
        putDate(values, closeTimeColumn, value.getClose());
    }

    /**
     * Converts multiple columns to a new TimeWindow instance
     * @param cursor Database Cursor instance set to the desired record
     * @param openColumn Name of the column from which the TimeWindow open value will be retrieved
     * @param closeColumn Name of the column from which the TimeWindow close value will be retrieved
     * @return TimeWindow with values
     */
    protected static TimeWindow getTimeWindow(Cursor cursor, String openColumn, String closeColumn)
    {
        Date open = getDate(cursor, openColumn);
        Date close = getDate(cursor, closeColumn);

        return new TimeWindow(open, close);
    }

    /**
     * Converts multiple columns to a new DateTimeSet instance
     * @param cursor Database Cursor instance set to the desired record
     * @param plannedColumn Name of the column from which the DateTimeSet planned time value will be retrieved
     * @param actualColumn Name of the column from which the DateTimeSet actual time value will be retrieved
     * @param qualityColumn Name of the column from which the DataQuality of the actual time will be retrieved
     * @return DateTimeSet with data populated
     */
    protected static DateTimeSet getDateTimeSet(Cursor cursor, String plannedColumn, String actualColumn, String qualityColumn)
    {
        // Passing a null projected column skips reading the projected time, which is left unset.
        return getDateTimeSet(cursor, plannedColumn, null, actualColumn, qualityColumn);
    }

    /**
     * Converts multiple columns to a new DateTimeSet instance
     * @param cursor Database Cursor instance set to the desired record
     * @param plannedColumn Name of the column from which the DateTimeSet planned time value will be retrieved
     * @param projectedColumn Name of the column from which the DateTimeSet projected value will be retrieved
     * @param actualColumn Name of the column from which the DateTimeSet actual time value will be retrieved
     * @param qualityColumn Name of the column from which the DataQuality of the actual time will be retrieved
     * @return DateTimeSet with data populated
     */
    protected static DateTimeSet getDateTimeSet(Cursor cursor, String plannedColumn, String projectedColumn, String actualColumn, String qualityColumn)
    {
        Date planned = getDate(cursor, plannedColumn);
        Date actual = getDate(cursor, actualColumn);

        DateTimeSet dateTime = new DateTimeSet(planned, actual);

        if (projectedColumn != null)
        {
            Date result = getDate(cursor, projectedColumn);
            dateTime.setProjected(result);
        }

        // The quality column must exist; a NULL value is read by getInt as 0 before conversion.
        DataQuality quality = DataQuality.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(qualityColumn)));
        dateTime.setDataQuality(quality);

        return dateTime;
    }

    /**
     * Converts a DateTimeSet instance to multiple columns within a ContentValues instance
     * @param values Instance to write the DateTimeSet value to
     * @param plannedColumn Name of the column to write the DateTimeSet planned time value to
     * @param actualColumn Name of the column to write the DateTimeSet actual time value to
     * @param qualityColumn Name of the column to write the DataQuality of the actual time to
     * @param value DateTimeSet instance
     */
    protected static void putDateTimeSet(ContentValues values, String plannedColumn, String actualColumn, String qualityColumn, DateTimeSet value)
    {
        putDateTimeSet(values, plannedColumn, null, actualColumn, qualityColumn, value);
    }

    /**
     * Converts a DateTimeSet instance to multiple columns within a ContentValues instance
     * @param values Instance to write the DateTimeSet value to
     * @param plannedColumn Name of the column to write the DateTimeSet planned time value to
     * @param projectedColumn Name of the column to write the DateTimeSet projected time to
     * @param actualColumn Name of the column to write the DateTimeSet actual time value to
     * @param qualityColumn Name of the column to write the DataQuality of the actual time to
     * @param value DateTimeSet instance
     */
    protected static void putDateTimeSet(ContentValues values, String plannedColumn, String projectedColumn, String actualColumn, String qualityColumn, DateTimeSet value)
    {
        // Projected time is written only when a column name is given, matching the read overload.
        if (projectedColumn != null)
        {
            putDate(values, projectedColumn, value.getProjected());
        }
        putDate(values, plannedColumn, value.getPlanned());
        putDate(values, actualColumn, value.getActual());

        // getQuality must not return null, or this line throws.
        values.put(qualityColumn, value.getQuality().toInteger());
    }

    /**
     * Converts a single column to a new Date instance
     * @param cursor Database Cursor instance set to the desired record
     * @param column Name of the column from which the date value will be retrieved
     * @return Date with the value from the database or null
     */
    protected static Date getDate(Cursor cursor, String column)
    {
        final int index = cursor.getColumnIndexOrThrow(column);
        // A NULL column maps to a null Date rather than the epoch.
        if (!cursor.isNull(index))
        {
            long dateValue = cursor.getLong(cursor.getColumnIndexOrThrow(column));
            return new Date(dateValue);
        }
        else
        {
            return null;   
        }
    }

    /**
     * Converts a single column to a boolean value
     * @param cursor Database Cursor instance set to the desired record
     * @param column Name of the column from which the boolean value will be retrieved
     * @return boolean
     */
    protected static boolean getBoolean(Cursor cursor, String column)
    {
        // Any positive stored integer reads as true, and 0, NULL or negative values read as false.
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) > 0;
    }

    /**
     * Converts a single column to a string value
     * @param cursor Database Cursor instance set to the desired record
     * @param column Name of the column from which the string value will be retrieved
     * @return String
     */
    protected static String getString(Cursor cursor, String column)
    {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Converts a single column to a BigDecimal value
     * @param cursor Database Cursor instance set to the desired record
     * @param column Name of the column from which the BigDecimal value will be retrieved
     * @return BigDecimal or null
     */
    protected static BigDecimal getBigDecimal(Cursor cursor, String column)
    {
        final int columnIndex = cursor.getColumnIndexOrThrow(column);

        String value = cursor.getString(columnIndex);
        // NULL maps to null; any other text must be a valid decimal, or the BigDecimal constructor
        // throws NumberFormatException.
        if (value != null)
            return new BigDecimal(value);
        else
            return null;
    }

    /**
     * Converts a single column to a UUID value
     * @param cursor Database Cursor instance set to the desired record
     * @param column Name of the column from which the uuid value will be retrieved
     * @return UUID
     */
    protected static UUID getUUID(Cursor cursor, String column)
    {
        UUID result;

        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        // Non-null text must be in standard UUID form, or UUID.fromString throws
        // IllegalArgumentException.
        if(value!=null)
            result = UUID.fromString(value);
        else
            result = null;

        return result;
    }

    /**
     * Converts a UUID instance to a single column within a ContentValues instance
     * @param values Instance to write the UUID value to
     * @param column Name of the column to write the UUID value to
     * @param value UUID to be written
     */
    protected static void putUUID(ContentValues values, String column, UUID value)
    {
        if(value != null)
        {
            values.put(column, value.toString());
        }
        else
        {
            values.putNull(column);
        }
    }
}
