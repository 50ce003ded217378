/*
 * Maps Survey entities to and from rows of the Survey table and answers survey lookups by key, by
 * default place, and by place of performance plus stop. Writes go through prepareForInsert, and
 * reads through getData, on cursors from the Survey table or the SurveyView view. Every query
 * method opens a cursor on the shared _databaseConnection, builds its result, and closes the
 * cursor in a finally block. The place-and-stop filters use PerformedAt and InternalStopId columns
 * that only the view is queried on; the Survey table itself is filtered only by SurveyKey and
 * DefaultFor.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Survey;

import java.util.List;
import java.util.Locale;

public class SurveyDataAccess
        extends DatabaseDataAccess<Survey>
{
    // Constants
    public static final String TABLE_NAME               = "Survey";
    /**
     * Read by retrieveSurveysFor and both areSurveysAvailable overloads; it is the only source
     * filtered on PerformedAt and InternalStopId.
     */
    public static final String SURVEY_VIEW_TABLE_NAME   = "SurveyView";
    public static final String KEY_Code                 = "Code";
    public static final String KEY_Description          = "Description";
    public static final String KEY_DefaultFor           = "DefaultFor";
    public static final String KEY_IsRequired           = "IsRequired";
    public static final String KEY_SurveyKey            = "SurveyKey";
    /**
     * PerformedAt and InternalStopId are never written by prepareForInsert; they appear only as
     * filter columns on SurveyView.
     */
    public static final String KEY_PerformedAt          = "PerformedAt";
    public static final String KEY_InternalStopId       = "InternalStopId";


    public SurveyDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }


    @Override
    public ContentValues prepareForInsert(Survey survey)
    {
        // _id is not written here. DefaultFor is stored as its integer form and SurveyKey as the
        // raw long of its key, the same forms that getData decodes.
        ContentValues result = new ContentValues();
        result.put(KEY_Code, survey.getCode());
        result.put(KEY_Description, survey.getDescription());
        result.put(KEY_DefaultFor, survey.getDefaultFor().toInteger());
        result.put(KEY_IsRequired, survey.isRequired());
        result.put(KEY_SurveyKey, survey.getSurveyKey().getValue());

        return result;
    }


    @Override
    public Survey getData(Cursor cursor)
    {
        Survey result = new Survey();
        // Each lookup uses getColumnIndexOrThrow, so a cursor missing any of these six columns,
        // _id included, throws IllegalArgumentException rather than yielding a partly filled
        // Survey.
        result.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
        result.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Code)));
        result.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));
        result.setDefaultFor(PerformedAt.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_DefaultFor))));
        result.isRequired(getBoolean(cursor, KEY_IsRequired));
        result.setSurveyKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SurveyKey))));

        return result;
    }


    /**
     * Retrieves all surveys from the database, ordered by code
     */
    public List<Survey> retrieveAllSurveys()
    {
        Cursor c = null;

        try
        {
            // Rows come back sorted by Code. The return expression reads the cursor fully before
            // the finally block closes it.
            c = _databaseConnection
                    .query(TABLE_NAME, null, null, null, null, null, KEY_Code);
            return getAll(c);
        }
        finally
        {
            if(null != c) c.close();
        }
    }


    /**
     * Retrieves a single survey by internal survey id
     * @param surveyKey Survey Primary Key
     * @return The matching record or null if none found.
     */
    public Survey retrieveSurvey(PrimaryKey surveyKey)
    {
        Cursor c = null;

        try
        {
            String[] whereArgs = { String.valueOf(surveyKey.getValue()) };
            // Matches on the SurveyKey column, not on _id. If several rows share the key, only the
            // first is returned.
            String where = KEY_SurveyKey + " = ?";
            c = _databaseConnection.query(TABLE_NAME, null, where, whereArgs, null, null, null);

            return c.moveToFirst() ? getData(c) : null;
        }
        finally
        {
            if(null != c)
            {
                c.close();
            }
        }
    }


    /**
     * Gets a list of surveys for the specified place of performance.
     * Stop Identity must be provided if performedAt is Stop.
     *
     * @param performedAt The place of performance
     * @param stopIdentity The stop identity (required only if performed at stop)
     */
    public List<Survey> retrieveSurveysFor(PerformedAt performedAt, IStopIdentity stopIdentity)
    {
        long stopId = 0;
        Cursor c = null;

        // A Stop lookup needs a real stop id. For any other place, a null identity leaves stopId
        // at 0, so only view rows whose InternalStopId is 0 match.
        if (performedAt == PerformedAt.Stop && stopIdentity == null)
        {
            throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");
        }
        else if (stopIdentity != null)
        {
            // An identity passed for a non-Stop place is still applied. For example, a stop id of
            // 42 binds "42" alongside the place's integer.
            stopId = stopIdentity.getInternalStopId();
        }

        String where = String.format(Locale.US, "%s = ? AND %s = ?", KEY_PerformedAt, KEY_InternalStopId);
        String[] whereArgs = new String[]{String.valueOf(performedAt.toInteger()), String.valueOf(stopId)};

        try
        {
            c = _databaseConnection.query(SURVEY_VIEW_TABLE_NAME, null, where, whereArgs, null, null, KEY_Code);
            return getAll(c);
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }
    }


    public boolean areSurveysAvailable(PerformedAt place)
    {
        boolean result  = false;
        Cursor cursor   = null;

        // Values are inlined rather than bound; Locale.US keeps %d in ASCII digits. The result
        // reads "select count(PerformedAt) from SurveyView where PerformedAt = <place integer> and
        // InternalStopId = 0", so only rows with no stop are counted.
        String query =  String.format(Locale.US, "select count(%1$s) from %3$s where %1$s = %4$d and %2$s = 0",
                KEY_PerformedAt,
                KEY_InternalStopId,
                SURVEY_VIEW_TABLE_NAME,
                place.toInteger());

        try
        {
            cursor = _databaseConnection.rawQuery(query, new String[0]);
            if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                result = true;
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return result;
    }

    public boolean areSurveysAvailable(PerformedAt[] places)
    {
        boolean result  = false;
        Cursor cursor   = null;
        String placesStr = "";

        // Joins the integer forms with ", " and no comma after the last one; for example, places
        // with integers 1, 3 and 4 give "1, 3, 4".
        for (int i=0; i < places.length; i++) {
            placesStr += places[i].toInteger();
            if (i < (places.length - 1))
                placesStr += ", ";
        }

        // Unlike the single-place overload, this query has no InternalStopId condition, so rows
        // for any stop count toward the result.
        String query =  String.format(Locale.US, "select count(%s) from %s where %s",
                KEY_PerformedAt,
                SURVEY_VIEW_TABLE_NAME,
                KEY_PerformedAt + " IN (" + placesStr + ") ");

        try
        {
            cursor = _databaseConnection.rawQuery(query, new String[0]);
            if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                result = true;
        }
        finally
        {
            if (null != cursor)
            {
                cursor.close();
            }
        }

        return result;
    }


    /**
     * Returns a list of surveys that have a performed at value equal to DefaultFor
     *
     * @param performedAt       The match value to DefaultFor
     * @return                  A list of surveys.
     */
    public List<Survey> retrieveDefaultSurveysFor(PerformedAt performedAt)
    {
        // Queries the Survey table directly, not the view, with the value bound as a parameter and
        // no ordering.
        String query = String.format(Locale.US, "SELECT * FROM %s WHERE %s = ?", TABLE_NAME, KEY_DefaultFor);
        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(performedAt.toInteger())});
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
