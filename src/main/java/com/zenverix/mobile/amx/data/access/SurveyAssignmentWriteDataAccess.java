/*
 * Writes survey assignments to the SurveyAssignment table: full rows through prepareForInsert,
 * single-flag updates for the sent and started-during-route states, deletes by stop or by
 * PerformedAt, and moves between stops. Reads are rejected here and belong to
 * SurveyAssignmentReadDataAccess, which queries a view with the same column names plus equipment
 * and update-time columns. Values written here must keep the form the reader's queries expect,
 * such as empty strings for missing order and line item ids.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.Locale;

/**
 * Write-only low-level data access for {@link SurveyAssignment}
 */
public class SurveyAssignmentWriteDataAccess extends DatabaseDataAccess<SurveyAssignment>
{
    public static final String TABLE_NAME = "SurveyAssignment";

    public static final String KEY_SurveyKey = "SurveyKey";
    public static final String KEY_PerformedAt = "PerformedAt";
    public static final String KEY_ResultsSent = "ResultsSent";
    public static final String KEY_InternalStopId = "InternalStopId";
    public static final String KEY_GroupStopKey = "GroupStopKey";
    public static final String KEY_OrderId = "OrderId";
    public static final String KEY_LineItemId = "LineItemId";
    public static final String KEY_EquipmentKey = "EquipmentKey";
    public static final String KEY_GeneratedDynamically = "GeneratedDynamically";
    public static final String KEY_StartedDuringRoute = "StartedDuringRoute";


    /**
     * Initializes a new instance with the specified connection
     *
     * @param databaseConnection connection to use
     */
    public SurveyAssignmentWriteDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    @Override
    public ContentValues prepareForInsert(SurveyAssignment entity)
    {
        // Null order and line item ids are written as "" rather than NULL, so the reader's
        // equality lookups, which bind "" for null, still find the row.
        ContentValues values = new ContentValues();

        // performed at
        values.put(KEY_PerformedAt, entity.getPerformedAt().toInteger());

        // stop id
        values.put(KEY_InternalStopId, entity.getInternalStopId());
        // survey key
        values.put(KEY_SurveyKey, entity.getSurveyKey().getValue());

        // EquipmentKey and GroupStopKey are stored as raw key values. The reader builds equipment
        // details only when EquipmentKey is positive and treats a group key of -1 as unset.
        values.put(KEY_EquipmentKey, entity.getEquipmentKey().getValue());

        // order id
        values.put(KEY_OrderId, entity.getOrderId() == null ? "" : entity.getOrderId());

        // line item id
        values.put(KEY_LineItemId, entity.getLineItemId() == null ? "" : entity.getLineItemId());

        values.put(KEY_GroupStopKey, entity.getGroupStopKey().getValue());

        // results sent
        values.put(KEY_ResultsSent, entity.getResultsSent());

        // generated dynamically
        values.put(KEY_GeneratedDynamically, entity.isGeneratedDynamically());
        // The flags go in as Boolean values; the reader's queries compare GeneratedDynamically and
        // ResultsSent with 0 and 1.
        values.put(KEY_StartedDuringRoute, entity.isStartedDuringRoute());

        return values;
    }

    @Override
    protected SurveyAssignment getData(Cursor cursor)
    {
        // Reads are rejected because this class targets the table rather than the view used for
        // reading.
        throw new UnsupportedOperationException("Use SurveyAssignmentReadDataAccess");
    }

    //region Writes Done Seperately
    public void markSurveyAssignmentAsSent(SurveyAssignment assignment)
    {
        // Only ResultsSent is put in the values, so updating the row by its key leaves every other
        // column unchanged.
        ContentValues values = new ContentValues();
        values.put(KEY_ResultsSent, 1);
        update(assignment.getKey(),values);
    }

    public void markStartedDuringRoute(SurveyAssignment assignment)
    {
        // As with the sent flag, only StartedDuringRoute is set, to 1, on the row with this key.
        ContentValues values = new ContentValues();
        values.put(KEY_StartedDuringRoute, 1);
        update(assignment.getKey(),values);
    }
    //endregion

    //region Delete Stuff
    public void deleteAllFor(PerformedAt performedAt, IStopIdentity stopIdentity)
    {
        // Only PerformedAt.Stop is guarded. For any other value, a null identity falls through to
        // stop id 0 and deletes the rows with that PerformedAt whose InternalStopId is 0.
        if(performedAt == PerformedAt.Stop && stopIdentity == null)
        {
            throw new IllegalArgumentException("Stop identity cannot be null for surveys performed at stop");
        }

        long stopId = 0;

        if (stopIdentity != null)
        {
            stopId = stopIdentity.getInternalStopId();
        }

        _databaseConnection.delete(TABLE_NAME,String.format(Locale.US,"%s = ? AND %s = ?", KEY_PerformedAt, KEY_InternalStopId),
                new String[] { String.valueOf(performedAt.toInteger()), String.valueOf(stopId) });
    }

    /**
     * Deletes every row whose PerformedAt is not Anytime, PreStart or PreLogout, so only those
     * three kinds survive.
     */
    public void deleteAllExceptForRouteless() {
        _databaseConnection.delete(TABLE_NAME, String.format(Locale.US, "%s NOT IN (?,?,?)", KEY_PerformedAt),
                new String[]{
                        String.valueOf(PerformedAt.Anytime.toInteger()),
                        String.valueOf(PerformedAt.PreStart.toInteger()),
                        String.valueOf(PerformedAt.PreLogout.toInteger())});
    }
    //endregion

    //region Cleanup and Move
    public void moveAssignments(IStopIdentity originalStop,IStopIdentity newStop)
    {
        // Moves only non-dynamic assignments from the original stop to the new one and resets
        // ResultsSent to 0, so moved rows count as unsent again; dynamic rows stay on the old
        // stop.
        String oldStopId = Long.toString(originalStop.getInternalStopId());
        String newStopId = Long.toString(newStop.getInternalStopId());

        String statement = String.format(Locale.US, "UPDATE %s SET " +
                "InternalStopId = ?, " +
                "ResultsSent = ? " +
                "WHERE InternalStopId = ? AND " +
                "GeneratedDynamically = 0",
                TABLE_NAME);

        // Arguments follow placeholder order: the new stop id, the ResultsSent value, then the old
        // stop id.
        String[] arguments =
                {
                        newStopId,
                        "0",
                        oldStopId

                };

        _databaseConnection.execRaw(statement,arguments);
    }
    //endregion
}
