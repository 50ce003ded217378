/*
 * Reads survey assignment rows from the SurveyAssignmentView view and turns each into a
 * SurveyAssignment, while inserts and updates go through SurveyAssignmentWriteDataAccess, which
 * writes the SurveyAssignment table instead. getData maps one cursor row to an entity. The query
 * methods hand their cursor to the inherited getAll or call getData themselves, and close the
 * cursor in a finally block. Stop-based lookups filter on PerformedAt and InternalStopId. The
 * general retrieveSurveyAssignmentsFor overloads all narrow down to one EnumSet-based method,
 * which adds optional filters and, unless dynamic assignments are requested, prunes sent and
 * superseded rows in memory.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Read-only low-level data access for {@link SurveyAssignment}
 */
public class SurveyAssignmentReadDataAccess extends DatabaseDataAccess<SurveyAssignment>
{
    /**
     * View name, passed to the base class and used by every query here; besides the columns the
     * write class stores, it exposes EquipmentId, EquipmentTypeId and TimeUpdated.
     */
    public static final String TABLE_NAME = "SurveyAssignmentView";

    public static final String KEY_SurveyKey = "SurveyKey";
    public static final String KEY_PerformedAt = "PerformedAt";
    public static final String KEY_ResultsSent = "ResultsSent";
    public static final String KEY_InternalStopId = "InternalStopId";
    public static final String KEY_GroupStopKey = "GroupStopKey";
    public static final String KEY_OrderId = "OrderId";
    public static final String KEY_LineItemId = "LineItemId";
    public static final String KEY_EquipmentKey = "EquipmentKey";
    public static final String KEY_EquipmentId= "EquipmentId";
    public static final String KEY_EquipmentTypeId= "EquipmentTypeId";
    public static final String KEY_TimeUpdated = "TimeUpdated";
    public static final String KEY_GeneratedDynamically = "GeneratedDynamically";
    public static final String KEY_StartedDuringRoute = "StartedDuringRoute";

    /**
     * Initializes a new instance with the specified connection
     *
     * @param databaseConnection connection to use
     */
    public SurveyAssignmentReadDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    /**
     * Inserts are not supported on the view, so any insert routed here fails with
     * UnsupportedOperationException and must go through the write class.
     */
    @Override
    public ContentValues prepareForInsert(SurveyAssignment entity)
    {
        throw new UnsupportedOperationException("Use SurveyAssignmentWriteDataAccess");
    }

    /**
     * Maps the row at the cursor's current position. Every column is looked up with
     * getColumnIndexOrThrow, so a cursor lacking any one of them throws IllegalArgumentException
     * rather than yielding a partial entity.
     */
    @Override
    public SurveyAssignment getData(Cursor cursor)
    {
        SurveyAssignment assignment = new SurveyAssignment();

        // key
        assignment.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));

        // performed at
        assignment.setPerformedAt(PerformedAt.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PerformedAt))));

        // stop id
        assignment.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalStopId)));

        // survey key
        assignment.getSurveyKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SurveyKey)));

        // equipment key
        assignment.getEquipmentKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_EquipmentKey)));

        // order id
        assignment.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OrderId)));

        // line item id
        assignment.setLineItemId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LineItemId)));

        // results sent
        assignment.setResultsSent(getBoolean(cursor, KEY_ResultsSent));

        //time updated
        assignment.setTimeUpdated(getDate(cursor,KEY_TimeUpdated));

        // generated dynamically
        assignment.setGeneratedDynamically(getBoolean(cursor, KEY_GeneratedDynamically));
        assignment.setStartedDuringRoute(getBoolean(cursor, KEY_StartedDuringRoute));

        //GroupStop
        assignment.getGroupStopKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_GroupStopKey)));

        // Equipment details are attached only when EquipmentKey is positive. For a key of 0 or
        // below, setEquipmentIdentity is not called, and the EquipmentId and EquipmentTypeId
        // columns are never read.
        if (assignment.getEquipmentKey().getValue() > 0)
        {
            //Make All Equipment
            EquipmentIdentity equipment = new EquipmentIdentity();
            equipment.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EquipmentId)));
            equipment.setEquipmentTypeId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_EquipmentTypeId)));
            assignment.setEquipmentIdentity(equipment);
        }

        return assignment;
    }

    /**
     * Returns assignments for the given stop whose PerformedAt is StopOrGroup, Stop, Order or
     * LineItem, whether sent or not and whether generated dynamically or not. A null stop throws
     * before any query runs.
     */
    public List<SurveyAssignment> retrieveAllSurveyAssignmentsForStop(IStopIdentity st)
    {
        if(st == null)
        {
            throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");
        }

        long internalStopId = st.getInternalStopId();

        // %1$s is reused so the same column fills all four OR'd tests, followed by the stop
        // filter. The five bind arguments below must stay in this order.
        String query = String.format(Locale.US,"(%1$s = ? OR %1$s = ? OR %1$s = ? OR %1$s = ?) AND %2$s = ?", KEY_PerformedAt, KEY_InternalStopId);
        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    query,
                    new String[]
                            {
                                    String.valueOf(PerformedAt.StopOrGroup.toInteger()),
                                    String.valueOf(PerformedAt.Stop.toInteger()),
                                    String.valueOf(PerformedAt.Order.toInteger()),
                                    String.valueOf(PerformedAt.LineItem.toInteger()),
                                    String.valueOf(internalStopId)
                            },
                    null, null, null);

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

    /**
     * Same selection as retrieveAllSurveyAssignmentsForStop, but limited to rows whose
     * GeneratedDynamically is 0.
     */
    public List<SurveyAssignment> retrieveStaticSurveyAssignmentsForStop(IStopIdentity st)
    {
        if(st == null)
        {
            throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");
        }

        long internalStopId = st.getInternalStopId();

        // Six placeholders: four PerformedAt values, then the stop id, then the literal "0" bound
        // to GeneratedDynamically.
        String query = String.format(Locale.US,"(%1$s = ? OR %1$s = ? OR %1$s = ? OR %1$s = ?) AND %2$s = ? AND %3$s = ?", KEY_PerformedAt, KEY_InternalStopId, KEY_GeneratedDynamically);
        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    query,
                    new String[]
                            {
                                    String.valueOf(PerformedAt.StopOrGroup.toInteger()),
                                    String.valueOf(PerformedAt.Stop.toInteger()),
                                    String.valueOf(PerformedAt.Order.toInteger()),
                                    String.valueOf(PerformedAt.LineItem.toInteger()),
                                    String.valueOf(internalStopId),
                                    "0"
                            },
                    null, null, null);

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


    /**
     * Overloads without includeDynamic pass false, and those without orderId, lineItem or
     * groupStopKey pass null, which leaves that column unfiltered. Every overload ends in the
     * EnumSet version.
     */
    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, boolean includeSent)
    {
        return retrieveSurveyAssignmentsFor(performedAt, stopIdentity, null, null, includeSent, false);
    }

    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stop, boolean includeSent, boolean includeDynamic)
    {
        return retrieveSurveyAssignmentsFor(performedAt, stop, null, null, includeSent, includeDynamic);
    }

    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, String orderId, boolean includeSent)
    {
        return retrieveSurveyAssignmentsFor(performedAt, stopIdentity, orderId, null, includeSent);
    }

    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, String orderId, String lineItem, boolean includeSent)
    {
        return retrieveSurveyAssignmentsFor(performedAt, stopIdentity, orderId, lineItem, includeSent, false);
    }

    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, String orderId, String lineItem, boolean includeSent, boolean includeDynamic)
    {
        // Wraps the single PerformedAt in an EnumSet so that one code path builds every query.
        return retrieveSurveyAssignmentsFor(EnumSet.of(performedAt), stopIdentity, orderId, lineItem,null, includeSent, includeDynamic);
    }

    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(PerformedAt performedAt, IStopIdentity stopIdentity, String orderId, String lineItem, PrimaryKey groupStopKey, boolean includeSent, boolean includeDynamic)
    {
        return retrieveSurveyAssignmentsFor(EnumSet.of(performedAt), stopIdentity, orderId, lineItem,groupStopKey, includeSent, includeDynamic);
    }

    /**
     * Builds a WHERE clause from the PerformedAt set, the stop id and the optional filters, then
     * runs it against the view. Example: the set {Stop, Order}, stop id 42, orderId "A1",
     * includeSent false and includeDynamic true give "PerformedAt IN (s,o) AND InternalStopId = ?
     * AND ResultsSent = ? AND OrderId = ?" with arguments 42, 0, A1, where s and o are the two
     * toInteger codes.
     */
    public List<SurveyAssignment> retrieveSurveyAssignmentsFor(EnumSet<PerformedAt> setAt, IStopIdentity stopIdentity, String orderId, String lineItem, PrimaryKey groupStopKey, boolean includeSent, boolean includeDynamic)
    {
        Object[] arr = new Object[setAt.size()];

        int i = 0;
        for(PerformedAt obj : setAt)
        {
            //Check if we have a valid Identity
            if(stopIdentity == null && (groupStopKey == null || groupStopKey.getValue() == -1))
            {
                // If we have a valid Stop identity or a group identity do not check for other errors
                if(obj.isAssociatedWithStop())
                {
                    throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");
                }
            }

            // The integer codes are joined straight into the SQL text rather than bound as
            // arguments.
            arr[i] = obj.toInteger();
            i++;
        }

        // With no stop identity the id stays 0, so the query matches only rows whose
        // InternalStopId is 0, even when a group key is given.
        long stopId = 0;

        if (stopIdentity != null)
        {
            stopId = stopIdentity.getInternalStopId();
        }

        String query = String.format(Locale.US, "%s IN (%s) AND %s = ?", KEY_PerformedAt, TextUtils.join(",", arr), KEY_InternalStopId);
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(String.valueOf(stopId));

        // ResultsSent is filtered in SQL only when dynamic rows are included. When includeDynamic
        // is false, sent rows are handled after the query by removeEmptySurveys instead.
        if (!includeSent && includeDynamic)
        {
            query = String.format(Locale.US, "%s AND %s = ?", query, KEY_ResultsSent);
            queryArgs.add(String.valueOf(0));
        }

        if(orderId != null)
        {
            query = String.format(Locale.US, "%s AND %s = ?", query, KEY_OrderId);
            queryArgs.add(orderId);
        }

        if(lineItem != null)
        {
            query = String.format(Locale.US, "%s AND %s = ?", query, KEY_LineItemId);
            queryArgs.add(lineItem);
        }

        // A value of -1 counts as an unset group key and adds no filter, exactly like null.
        if(groupStopKey != null && groupStopKey.getValue() != -1)
        {
            query = String.format(Locale.US, "%s AND %s = ?", query, KEY_GroupStopKey);
            queryArgs.add(String.valueOf(groupStopKey.getValue()));
        }

        // Argument order matches placeholder order because each clause appends its placeholder and
        // its argument together, and the IN list has no placeholders.
        String[] queryStringArray = queryArgs.toArray(new String[0]);

        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, query, queryStringArray, null, null, null);
            List<SurveyAssignment> allSurveyAssignments = getAll(cursor);

            // Cleanup the old sent surveys
            if (!includeDynamic)
            {
                // Reached only when includeDynamic is false, which is the only case where the SQL
                // above applied no ResultsSent filter.
                removeEmptySurveys(allSurveyAssignments, includeSent);
            }

            return allSurveyAssignments;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns every assignment, at any stop and with any PerformedAt, that points at the passed
     * survey's key; no other field of the survey is used.
     */
    public List<SurveyAssignment> retrieveAssignmentsForSurvey(Survey surveyToRemove)
    {
        String query = KEY_SurveyKey + " = ?";
        String[] params = { String.valueOf(surveyToRemove.getSurveyKey().getValue()) };
        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query( TABLE_NAME, null, query, params, null, null, null, null);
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

    /**
     * Edits the list in place in two passes. The first collects every sent assignment and, when
     * includeSent is false, drops it from the list. The second drops any remaining assignment
     * whose TimeUpdated is null when a different sent assignment shares its survey key. Example: A
     * is sent for survey 5, B is unsent for survey 5 with no update time, and C is unsent for
     * survey 7. With includeSent false the result is [C]; with includeSent true it is [A, C].
     */
    private void removeEmptySurveys(List<SurveyAssignment> assignments, boolean includeSent)
    {
        List<SurveyAssignment> allSent = new ArrayList<>();

        // Add all sent results to a temporary list
        Iterator<SurveyAssignment> it = assignments.iterator();
        while (it.hasNext())
        {
            SurveyAssignment currentAssignment = it.next();
            if (currentAssignment.getResultsSent())
            {
                allSent.add(currentAssignment);

                if (!includeSent)
                {
                    // Removed rows stay in allSent, so the second pass still compares against
                    // them.
                    it.remove();
                }
            }
        }

        // Remove any old assignments that have never been updated (no questions answered)
        Iterator<SurveyAssignment> iti = assignments.iterator();
        while (iti.hasNext())
        {
            SurveyAssignment currentAssignment = iti.next();
            for (SurveyAssignment otherAssignment : allSent)
            {
                // The reference check keeps a sent row kept by includeSent from matching itself. A
                // sent row with a null TimeUpdated can still be removed if another sent row shares
                // its survey key.
                if (currentAssignment.getSurveyKey().equals(otherAssignment.getSurveyKey()) &&
                        currentAssignment != otherAssignment &&
                        currentAssignment.getTimeUpdated() == null)
                {
                    iti.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns sent assignments (ResultsSent = 1) for any of the given PerformedAt values, at every
     * stop.
     */
    public List<SurveyAssignment> retrieveSentSurveyAssignmentsFor(PerformedAt ... performedAtArray)
    {
        List<SurveyAssignment> allSurveyAssignments = new ArrayList<>();
        String performedAtStatement = "PerformedAt IN (";
        // Codes are concatenated with ", " between them, so two values give "PerformedAt IN (a, b)
        // ". Nothing is bound, which is why rawQuery gets an empty argument array.
        for (int i=0; i < performedAtArray.length; ++i)
        {
            performedAtStatement += performedAtArray[i].toInteger();
            if (i < performedAtArray.length - 1)
            {
                performedAtStatement += ", ";
            }
        }
        performedAtStatement += ") ";

        String statement = String.format(Locale.US, "select * from %s where %s = 1 AND %s", TABLE_NAME, KEY_ResultsSent, performedAtStatement);
        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(statement, new String[0]);
            allSurveyAssignments = getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return allSurveyAssignments;
    }

    /**
     * Finds the row that matches on all six identifying columns, or returns null. OrderId and
     * LineItemId are bound with null mapped to "", since the writer stores null as "".
     */
    public SurveyAssignment retrieveSurveyAssignment(SurveyAssignment assignment)
    {
        String query = KEY_PerformedAt + " = ? AND " +
                KEY_SurveyKey + " = ? AND " +
                KEY_InternalStopId + " = ? AND " +
                KEY_EquipmentKey + " = ? AND " +
                KEY_OrderId + " = ? AND " +
                KEY_LineItemId + " = ?";

        // Parameter order must mirror the column order of the query above.
        String[] params = { String.valueOf(assignment.getPerformedAt().toInteger()),
                String.valueOf(assignment.getSurveyKey().getValue()),
                String.valueOf(assignment.getInternalStopId()),
                String.valueOf(assignment.getEquipmentKey().getValue()),
                assignment.getOrderId() == null ? "" : assignment.getOrderId(),
                assignment.getLineItemId() == null ? "" : assignment.getLineItemId()};

        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, query, params, null, null, null, null);
            // If several rows match, only the first row the cursor returns is mapped.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            return getData(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Returns every row with GeneratedDynamically = 1, across all stops and PerformedAt values,
     * mapping rows one by one with getData.
     */
    public List<SurveyAssignment> retrieveDynamicAssignments()
    {
        List<SurveyAssignment> allSurveyAssignments = new ArrayList<>();
        String query = KEY_GeneratedDynamically + " = 1";

        Cursor cursor= null;
        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, query, null, null, null, null);
            while(cursor.moveToNext())
            {
                allSurveyAssignments.add(getData(cursor));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return allSurveyAssignments;
    }
}
