/*
 * Maps Task entities to and from the Task table and fetches tasks by where they are performed: at
 * a stop, for an order, before or after the route, or as survey tasks. Each retrieve method binds
 * its arguments in the same order as the placeholders in its WHERE clause, queries through the
 * shared _databaseConnection, and closes the cursor in finally after getAll or getFirst has read
 * it. Multi-row lookups return lists, and single-task lookups return whatever getFirst yields.
 * Status changes rewrite one column of the row addressed by the task's key.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class TaskDataAccess extends DatabaseDataAccess<Task>
{
    // Constants
    public static final String TABLE_NAME                   = "Task";
    /**
     * Column names are private, so only this class builds Task queries.
     */
    private static final String KEY_PerformedAt             = "PerformedAt";
    private static final String KEY_Type                    = "Type";
    private static final String KEY_IsComplete              = "IsComplete";
    private static final String KEY_IsRequired              = "IsRequired";
    private static final String KEY_SurveyAssignmentKey     = "SurveyAssignmentKey";
    private static final String KEY_InternalStopId          = "InternalStopId";
    private static final String KEY_OrderId                 = "OrderId";


    public TaskDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }


    @Override
    public ContentValues prepareForInsert(Task task)
    {
        ContentValues result = new ContentValues();

        // PerformedAt and Type are stored as their integer forms, and getData decodes them with
        // fromInteger. _id is not written here.
        result.put(KEY_PerformedAt, task.getPerformedAt().toInteger());
        result.put(KEY_Type, task.getType().toInteger());
        result.put(KEY_IsComplete, task.isComplete());
        result.put(KEY_IsRequired, task.isRequired());
        result.put(KEY_SurveyAssignmentKey, task.getSurveyAssignmentId());
        result.put(KEY_InternalStopId, task.getInternalStopId());
        result.put(KEY_OrderId, task.getOrderId());

        return result;
    }


    @Override
    public Task getData(Cursor cursor)
    {
        // The constructor takes PerformedAt, Type and IsRequired. The key is then set via
        // getKey().setValue, so a newly constructed Task must already hold a key object.
        Task result = new Task(
                PerformedAt.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PerformedAt))),
                ScreenComponentType.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Type))),
                getBoolean(cursor, KEY_IsRequired));

        result.getKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        result.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalStopId)));
        result.setSurveyAssignmentId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SurveyAssignmentKey)));
        result.setIsComplete(getBoolean(cursor,KEY_IsComplete));
        result.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OrderId)));

        return result;
    }


    /**
     * Retrieves all tasks that occur at stop for the given stop.
     * @param stop          Stop details required for the stop task.
     * @return              The list of tasks.
     */
    public List<Task> retrieveTasksForStop(Stop stop)
    {
        // A null stop leaves the id at 0, so only rows whose InternalStopId is 0 are matched.
        long internalStopId = 0;

        if(null != stop)
        {
            internalStopId = stop.getInternalStopId();
        }

        String[] args = new String[3];
        args[0] = String.valueOf(PerformedAt.Stop.toInteger());
        args[1] = String.valueOf(PerformedAt.StopOrGroup.toInteger());
        args[2] = String.valueOf(internalStopId);
        // This becomes "PerformedAt IN(?,?) AND InternalStopId = ?", bound to the Stop and
        // StopOrGroup integers and the stop id, so both kinds of stop task are returned.
        String where = String.format(Locale.US, "%s IN(?,?) AND %s = ?", KEY_PerformedAt, KEY_InternalStopId);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);
            return getAll(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Retrieves an individual stop task of the given type.
     * @param stop          Stop details for the stop task.
     * @return              The associated task.
     */
    public Task retrieveTaskForStop(ScreenComponentType type, IStopIdentity stop)
    {
        long internalStopId = 0;

        if(null != stop)
        {
            internalStopId = stop.getInternalStopId();
        }

        String[] args = new String[3];
        args[0] = String.valueOf(PerformedAt.Stop.toInteger());
        args[1] = String.valueOf(type.toInteger());
        args[2] = String.valueOf(internalStopId);
        // Only PerformedAt.Stop is matched here, so a task stored as StopOrGroup is not found by
        // this method even though retrieveTasksForStop lists it.
        String where = String.format(Locale.US, "%s = ? AND %s = ? AND %s = ?", KEY_PerformedAt, KEY_Type, KEY_InternalStopId);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);

            return getFirst(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Retrieves an individual order task of the given type.
     * @param order          Order details for the order task.
     * @return              The associated task, or null if no order is given.
     */
    public Task retrieveTaskForOrder(ScreenComponentType type, IOrderIdentity order)
    {
        long internalStopId = 0;
        String orderId = null;

        // A null order returns null before any query runs.
        if(null == order)
        {
            return null;
        }
        else
        {
            internalStopId = order.getInternalStopId();
            orderId = order.getOrderId();
        }

        // The four values are bound in the order of the placeholders: place Order, type, stop id,
        // then order id.
        String[] args = new String[4];
        args[0] = String.valueOf(PerformedAt.Order.toInteger());
        args[1] = String.valueOf(type.toInteger());
        args[2] = String.valueOf(internalStopId);
        args[3] = String.valueOf(orderId);
        String where = String.format(Locale.US, "%s = ? AND %s = ? AND %s = ? AND %s = ?", KEY_PerformedAt, KEY_Type, KEY_InternalStopId, KEY_OrderId);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);

            return getFirst(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Retrieves the route tasks for the specified time period.
     * Tasks that do not exist are simply not included.
     * @param performedAt   Pre or Post route period
     * @return              List of task entities
     */
    public List<Task> retrieveRouteTasks(PerformedAt performedAt)
    {
        // Any place other than PreRoute or PostRoute is rejected before querying.
        if(performedAt != PerformedAt.PreRoute && performedAt != PerformedAt.PostRoute)
        {
            throw new IllegalArgumentException("Route tasks must be performed pre or post route");
        }

        String[] args = new String[1];
        args[0] = String.valueOf(performedAt.toInteger());
        // Filters on the place alone, with no stop or order condition.
        String where = String.format(Locale.US, "%s = ?", KEY_PerformedAt);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);
            return getAll(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Retrieves the specified route task
     * @param performedAt   Pre or Post route period
     * @return              The associated task.
     */
    public Task retrieveRouteTask(PerformedAt performedAt, ScreenComponentType type)
    {
        // Same guard as retrieveRouteTasks. Here the place is narrowed further by task type.
        if(performedAt != PerformedAt.PreRoute && performedAt != PerformedAt.PostRoute)
        {
            throw new IllegalArgumentException("Route tasks must be performed pre or post route");
        }

        String[] args = new String[2];
        args[0] = String.valueOf(performedAt.toInteger());
        args[1] = String.valueOf(type.toInteger());
        String where = String.format(Locale.US, "%s = ? AND %s = ?", KEY_PerformedAt, KEY_Type);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);

            return getFirst(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Retrieves the specified survey task
     * @param surveyAssignment   Survey assignment of the task
     * @return              The associated task.
     */
    public Task retrieveSurveyTask(SurveyAssignment surveyAssignment)
    {
        long surveyAssignmentKey = 0;

        // A null assignment leaves the key at 0, so only rows whose SurveyAssignmentKey is 0
        // match.
        if(null != surveyAssignment)
        {
            surveyAssignmentKey = surveyAssignment.getKey().getValue();
        }

        String[] args = new String[2];
        // The type is fixed to Survey, so tasks of other types with the same assignment key are
        // not returned.
        args[0] = String.valueOf(ScreenComponentType.Survey.toInteger());
        args[1] = String.valueOf(surveyAssignmentKey);
        String where = String.format(Locale.US, "%s = ? AND %s = ?", KEY_Type, KEY_SurveyAssignmentKey);

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null, where, args, null, null, null);

            return getFirst(cursor);
        }
        finally
        {
            if(null != cursor) cursor.close();
        }
    }


    /**
     * Updates the task is complete status
     * @param task                  Task to be updated
     * @param isComplete            Completion status
     * @return                      Count of rows updated
     */
    public int updateCompletionStatus(Task task, boolean isComplete)
    {
        // Only the IsComplete column is written; the row is chosen by the task's key, and its
        // other columns are left unchanged.
        ContentValues values = new ContentValues();
        values.put(KEY_IsComplete, isComplete);
        return update(task.getKey(), values);
    }

    /**
     * Updates the tasks is required status
     * @param task                  Task to be updated
     * @param isRequired            Required status
     */
    public void updateRequiredStatus(Task task, boolean isRequired) {
        // Writes only IsRequired. Unlike updateCompletionStatus, it does not pass on the row count
        // from update.
        ContentValues values = new ContentValues();
        values.put(KEY_IsRequired, isRequired);
        update(task.getKey(), values);
    }
}
