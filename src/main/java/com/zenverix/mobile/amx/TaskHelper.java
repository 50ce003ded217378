/*
 * Static helpers that keep checklist tasks in the database in step with the manifest. Each
 * getOrCreate method first looks up a task by level, stop, order or survey assignment; when none
 * exists it saves a new one, with its required flag worked out from the route rules and the
 * provider. Lookups and updates each borrow a pooled connection and return it in a finally block.
 * Status updates run in a transaction and change the in-memory Task only after the write.
 * recalculateStopTasks combines these to refresh one stop's verify, signature and survey tasks.
 */
package com.zenverix.mobile.amx;

import androidx.annotation.Nullable;

import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.TaskDataAccess;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.CompletionStatus;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.List;

public class TaskHelper {

    private static final ManifestProvider _provider = new ManifestProvider();
    private static final ManifestManipulator _manipulator = new ManifestManipulator();
    private static final ILog _logger = LogManager.getLogger("TaskHelper");

    /***********************************
     * "get Task" and "get or create Task" methods
     */

    public static Task getOrCreateSurveyTask(SurveyAssignment assignment, PerformedAt completionLevel, Stop stop) {
        // Every getOrCreate method follows this find-then-create shape, so an existing task is
        // returned as stored, without its flags being recalculated.
        Task task = getSurveyTask(assignment);
        if (task == null) {
            // The required flag comes from the survey assignment through isRequired, and the task
            // is stored at the caller's level and stop.
            task = createNewTask(ScreenComponentType.Survey, completionLevel, stop, null, assignment,
                isRequired(ScreenComponentType.Survey, completionLevel, null, assignment));
        }

        return task;
    }

    public static Task getOrCreateSurveyTask(SurveyAssignment assignment) {
        Task task = getSurveyTask(assignment);
        if (task == null) {
            // This overload takes the level and the stop from the assignment itself, and always
            // creates the task as not required.
            PerformedAt completionLevel = assignment.getPerformedAt();
            Stop stop = _provider.getStop(assignment.getInternalStopId());
            task = createNewTask(ScreenComponentType.Survey, completionLevel, stop, null, assignment,false);
        }

        return task;
    }

    public static Task getOrCreateRouteTask(PerformedAt completionLevel, ScreenComponentType taskType) {
        Task task = getRouteTask(completionLevel, taskType);
        if (task == null) {
            // Route tasks carry no stop, order or assignment, so the Task is built without a stop.
            task = createNewTask(taskType, completionLevel, null, null, null, isRequired(taskType, completionLevel, null, null));
        }

        return task;
    }

    public static Task getOrCreateOrderTask(Stop stop, IOrderIdentity identity, ScreenComponentType taskType) {
        Task task = getOrderTask(taskType, identity);
        if(task == null) {
            // Order tasks are created at PerformedAt.Order. For a Signature task isRequired then
            // returns false, because it requires signatures only at stop level.
            task = createNewTask(taskType, PerformedAt.Order, stop, identity, null, isRequired(taskType, PerformedAt.Order, stop, null));
        }

        return task;
    }

    public static Task getOrCreateStopTask(Stop stop, ScreenComponentType taskType) {
        Task task = getStopTask(taskType, stop);
        if(task == null) {
            task = createNewTask(taskType, PerformedAt.Stop, stop, null, null, isRequired(taskType, PerformedAt.Stop, stop, null));
        }
        return task;
    }

    public static void recalculateTaskCompletion(Task task) {
        _logger.debugFormat("recalculateTaskCompletion task=%s", task);
        switch(task.getType()) {
            case Signature:
                boolean isComplete;
                CompletionStatus completionStatus;
                // An order-level signature is checked for this stop and order with no line item;
                // any other level checks the whole stop.
                if(task.getPerformedAt() == PerformedAt.Order) {
                    completionStatus = _provider.isSignatureComplete(new QuantityItemIdentity(task.getInternalStopId(), task.getOrderId(), null));
                }
                else {
                    completionStatus = _provider.isStopSignatureComplete(new StopIdentity(task.getInternalStopId()));
                }

                // A required signature counts only when fully complete, while an optional one
                // counts once it is partially complete. For example, a partially complete status
                // gives true when the task is not required and false when it is required.
                if(task.isRequired()) {
                    isComplete = completionStatus == CompletionStatus.Complete;
                }
                else {
                    isComplete = completionStatus.isPartiallyComplete();
                }

                updateTaskCompletionStatus(task, isComplete);
                break;

            default:
                // Any type other than Signature is only logged, so tasks of those types keep the
                // completion status they were created with.
                _logger.errorFormat("Can't recalculate completion for task %s", task);
        }
    }

    public static void recalculateTask(Task task) {
        switch (task.getType()) {
            case Survey:
                // The assignment is found again by the key stored on the task, and then both the
                // completion and the required flags are rewritten.
                SurveyAssignment assignment = _provider.getSurveyAssignmentByPkey(new PrimaryKey(task.getSurveyAssignmentId()));
                updateTaskCompletionStatus(task, _provider.isSurveyComplete(assignment));
                updateTaskRequiredStatus(task, _provider.isSurveyRequired(assignment));
                break;
            default:
                throw new UnsupportedOperationException("Can only recalculate surveys");
        }
    }

    /**
     * Retrieves a route level task from the database
     * @param performedAt the level the task should be performed at
     * @param taskType the kind of task to retrieve
     * @return the retrieved task or null if no task was found matching the parameters
     */
    @Nullable
    public static Task getRouteTask(PerformedAt performedAt, ScreenComponentType taskType) {
        // The connection starts as null so the finally block can return whatever was obtained; the
        // returned task is null when no row matches.
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            TaskDataAccess dataAccess = new TaskDataAccess(connection);
            return dataAccess.retrieveRouteTask(performedAt, taskType);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Nullable
    public static Task getSurveyTask(SurveyAssignment assignment) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            TaskDataAccess dataAccess = new TaskDataAccess(connection);
            return dataAccess.retrieveSurveyTask(assignment);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Nullable
    public static Task getStopTask(ScreenComponentType taskType, IStopIdentity identity) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            TaskDataAccess dataAccess = new TaskDataAccess(connection);
            return dataAccess.retrieveTaskForStop(taskType, identity);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    @Nullable
    public static Task getOrderTask(ScreenComponentType taskType, IOrderIdentity identity) {
        DatabaseConnection connection = null;
        try {
            connection = DatabaseConnectionPool.getConnection();
            TaskDataAccess dataAccess = new TaskDataAccess(connection);
            return dataAccess.retrieveTaskForOrder(taskType, identity);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /**
     * Uses the provider passed in, not the shared static one, to judge each stop.
     */
    public static boolean areAllRequiredStopTasksComplete(Manifest manifest, ManifestProvider manifestProvider) {
        // Only arrived stops are checked; unarrived stops are skipped, and a manifest with no
        // arrived stops yields true.
        for(Stop stop : manifest.getStops()) {
            if(stop.isArrived() && !manifestProvider.getStopTasksComplete(stop)) {
                // don't need to check them all if even one is not complete
                return false;
            }
        }
        return true;
    }
    public static void recalculateStopTasks(Stop stop) {
        // Survey assignments at the stop, stop-or-group, order and line-item levels are gathered
        // into one list, in that order, and all become tasks for this stop.
        List<SurveyAssignment> assignments = _provider.getSurveyAssignmentsFor(PerformedAt.Stop, stop, false);
        assignments.addAll(_provider.getSurveyAssignmentsFor(PerformedAt.StopOrGroup, stop, false));
        assignments.addAll(_provider.getSurveyAssignmentsFor(PerformedAt.Order, stop, false));
        assignments.addAll(_provider.getSurveyAssignmentsFor(PerformedAt.LineItem, stop, false));
        recalculateStopTasks(stop, assignments);
    }

    public static void recalculateStopTasks(Stop stop, List<SurveyAssignment> assignments) {
        // Null stops, and stops whose type is not a normal stop, get no tasks at all.
        if(stop == null || !stop.getType().isANormalStop()) return;
        Task verifyTask = getOrCreateStopTask(stop, ScreenComponentType.VerifyOrders);
        updateTaskCompletionStatus(verifyTask, _provider.isOrderVerificationComplete(stop));
        // Completion is written before the required flag, each in its own transaction.
        updateTaskRequiredStatus(verifyTask, _provider.isOrderVerificationRequired(stop));

        if(RouteRules.isPreDeliveryScanEnabled()) {
            // The pre-delivery scan task is only created here; its status is not recalculated.
            getOrCreateStopTask(stop, ScreenComponentType.PreDeliveryScan);
        }

        Task signatureTask = getOrCreateStopTask(stop, ScreenComponentType.Signature);
        // This is the same rule isRequired applies to a stop-level Signature task: the task is
        // required if the route rules require a consignee or a signature.
        boolean isRequired = RouteRules.isConsigneeRequired(stop) || RouteRules.isSignatureRequired(stop);
        CompletionStatus status = _provider.isStopSignatureComplete(stop);
        boolean isComplete;
        if(isRequired) {
            isComplete = status == CompletionStatus.Complete;
        }
        else {
            isComplete = status.isPartiallyComplete();
        }
        updateTaskCompletionStatus(signatureTask, isComplete);

        for(SurveyAssignment assignment : assignments) {
            // Each survey task is created at the assignment's own level but tied to this stop,
            // then refreshed from the provider.
            Task surveyTask = getOrCreateSurveyTask(assignment, assignment.getPerformedAt(), stop);
            updateTaskCompletionStatus(surveyTask, _provider.isSurveyComplete(assignment));
            updateTaskRequiredStatus(surveyTask, _provider.isSurveyRequired(assignment));
        }
    }

    /**
     * Used to update the completion status of a given task.
     * @param task the task to update
     * @param completionStatus the new completion status
     */
    public static void updateTaskCompletionStatus(Task task, boolean completionStatus)  {
        _logger.debugFormat("updateTaskCompletionStatus task=%s, isComplete=%s", task, completionStatus);
        DatabaseConnection connection = null;
        // Stays -1 in the final log line when the update threw before returning a row count.
        int numRowsUpdated = -1;
        try {
            try {
                // getTransaction is used rather than getConnection, so the update and
                // setTransactionSuccessful belong to one transaction.
                connection = DatabaseConnectionPool.getTransaction();
                TaskDataAccess dataAccess = new TaskDataAccess(connection);
                numRowsUpdated = dataAccess.updateCompletionStatus(task, completionStatus);
                // Marked successful only after the update returns. The in-memory task changes only
                // after that, so after a failure it keeps its old flag.
                connection.setTransactionSuccessful();
                task.setIsComplete(completionStatus);
            } catch (Exception e) {
                _logger.error("Error updating task completion status", e);
            }
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }

        _logger.debugFormat("Done calling updateTaskCompletionStatus, numRowsUpdated: %d for task=%s", numRowsUpdated, task);
    }

    public static void updateTaskRequiredStatus(Task task, boolean requiredStatus) {
        DatabaseConnection connection = null;
        try {
            // Unlike in updateTaskCompletionStatus, errors here propagate to the caller after the
            // connection is returned.
            connection = DatabaseConnectionPool.getTransaction();
            TaskDataAccess dataAccess = new TaskDataAccess(connection);
            dataAccess.updateRequiredStatus(task, requiredStatus);
            connection.setTransactionSuccessful();
            task.setIsRequired(requiredStatus);
        } finally {
            DatabaseConnectionPool.returnConnection(connection);
        }
    }

    /** Helper to create a task and set it's completion status
     * @param taskType the type of task
     * @param completionLevel the level at which the task should be completed
     * @param stop the stop for stop level tasks
     * @param orderIdentity the order for order level tasks
     *  @param assignment the survey assignment for survey tasks
     * @param isRequired whether or not the task is required
     * */
    private static Task createNewTask(ScreenComponentType taskType, PerformedAt completionLevel, IStopIdentity stop,
                               IOrderIdentity orderIdentity, SurveyAssignment assignment, boolean isRequired) {
        // With no stop, the task is built at route level through the constructor that takes no
        // stop.
        Task task = stop != null ? new Task(completionLevel, stop, taskType, isRequired) :
                                   new Task(completionLevel, taskType, isRequired);
        if(assignment != null) {
            // A survey task records the assignment's key value, which recalculateTask later uses
            // to look the assignment up again.
            task.setSurveyAssignmentId(assignment.getKey().getValue());
        }
        if(orderIdentity != null) {
            // Order tasks store the order ID, which recalculateTaskCompletion uses for order-level
            // signatures.
            task.setOrderId(orderIdentity.getOrderId());
        }
        // Saved first, then passed to recalculateTaskCompletion, which updates only Signature
        // tasks.
        _manipulator.saveTask(task);
        recalculateTaskCompletion(task);
        return task;
    }

    private static boolean isRequired(ScreenComponentType taskType, PerformedAt completionLevel, Stop stop, SurveyAssignment assignment) {
        // Geocode and ScanOnMidRouteDepots are never required, and any type not listed throws
        // IllegalArgumentException.
        switch(taskType) {
            case Survey:
                return _provider.isSurveyRequired(assignment);
            case PreDeliveryScan:
                return RouteRules.isPreDeliveryScanRequired();
            case Geocode:
                return false;
            case Signature:
                boolean signatureRequired = false;
                // A signature is required only at stop level; any other level returns false.
                if(completionLevel == PerformedAt.Stop) {
                    signatureRequired = RouteRules.isConsigneeRequired(stop) ||
                                        RouteRules.isSignatureRequired(stop);
                }
                return signatureRequired;
            case VerifyOrders:
                return _provider.isOrderVerificationRequired(stop);
            case ScanOn:
                return RouteRules.isScanOnRequired();
            case UpdateEquipment:
                return RouteRules.isRequiredUpdateEquipmentBeforeDepartingRoute();
            case ScanOnMidRouteDepots:
                return false;
            case ScanOff:
                return RouteRules.isScanOffRequired();
            default:
                throw new IllegalArgumentException(taskType.toString() + " is not a currently supported checklist task type");
        }
    }
}
