/*
 * Records and clears locks that tie stops, orders, line items and required survey assignments to
 * the signature that captured them, storing them through EntityLockDataAccess. The isLocked checks
 * borrow a plain pooled connection, while clearAllLocks and unlock open a transaction and mark it
 * successful only after every write has returned. lock instead works on the caller's connection
 * and never marks a transaction, so committing is left to the caller. lock walks down from a stop
 * or order to its children, while unlock walks from a locked item to each signature locking it,
 * detaches and deletes those signatures, and recalculates the affected signature tasks.
 */
package com.zenverix.mobile.amx.util;

import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.SignatureDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.EntityLockDataAccess;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class LockHelper
{
	private static final ILog _logger = LogManager.getLogger("LockHelper");

	/**
	 * Read-only lookup on a pooled connection; the connection starts as null so the finally block
	 * runs whether or not getConnection succeeded, and passes null to returnConnection in that
	 * case.
	 */
	public static boolean isLocked(final QuantityItemIdentity identity)
	{
		DatabaseConnection connection = null;
		try
		{
			connection = DatabaseConnectionPool.getConnection();
			return (new EntityLockDataAccess(connection)).isQuantityItemLocked(identity);
		}
		finally
		{
			DatabaseConnectionPool.returnConnection(connection);
		}
	}

	public static boolean isLocked(final SurveyAssignment surveyAssignment)
	{
		DatabaseConnection connection = null;
		try
		{
			connection = DatabaseConnectionPool.getConnection();
			return (new EntityLockDataAccess(connection)).isSurveyAssignmentLocked(surveyAssignment);
		}
		finally
		{
			DatabaseConnectionPool.returnConnection(connection);
		}
	}

	/**
	 * Deletes every lock in one transaction; setTransactionSuccessful is reached only if
	 * deleteAllLocks returns normally, so on failure the connection goes back to the pool with the
	 * transaction unmarked.
	 */
	public static void clearAllLocks()
	{
		DatabaseConnection connection = null;
		try
		{
			connection = DatabaseConnectionPool.getTransaction();
			(new EntityLockDataAccess(connection)).deleteAllLocks();
			connection.setTransactionSuccessful();
		}
		finally
		{
			DatabaseConnectionPool.returnConnection(connection);
		}
	}

	/**
	 * Each signature found locking the identity loses all of its locks, not only this item's. For
	 * example, if one signature locked a stop, its orders and their line items, unlocking any one
	 * line item frees all of them. After that, every stop and order pointing at the signature has
	 * its signature cleared, the related Signature tasks are gathered, and the signature row is
	 * deleted.
	 */
	public static void unlock(final QuantityItemIdentity identity)
	{
		_logger.debug("unlocking locked item");
		DatabaseConnection connection = null;
		try
		{
			connection = DatabaseConnectionPool.getTransaction();
			SignatureDataAccess signatureDataAccess = new SignatureDataAccess(connection);
			StopDataAccess stopDataAccess = new StopDataAccess(connection);
			OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
			EntityLockDataAccess lockDataAccess = new EntityLockDataAccess(connection);
			List<PrimaryKey> signatureIdsLockingItem = lockDataAccess.getSignatureKeysLockingItem(identity);
			// Gathers tasks across all signatures, skipping duplicates, so each task is
			// recalculated once and only after every signature reference has been cleared.
			List<Task> taskList = new ArrayList<>();
			for (PrimaryKey signatureId : signatureIdsLockingItem)
			{
				lockDataAccess.deleteLocksForSignature(signatureId.getValue());
				// Update the parent stops and parent orders to clear the signature id reference and update tasks
				List<Stop> stopsWithSignature = stopDataAccess.getStopsWithSignature(signatureId.getValue());
				for (Stop stop : stopsWithSignature)
				{
					stopDataAccess.updateSignature(stop, null);
					Task stopTask = TaskHelper.getStopTask(ScreenComponentType.Signature, stop);
					if (stopTask != null && !taskList.contains(stopTask))
					{
						taskList.add(stopTask);
					}
				}
				List<Order> ordersWithSignature = orderDataAccess.getOrdersWithSignature(signatureId.getValue());
				for (Order order : ordersWithSignature)
				{
					orderDataAccess.updateSignature(order, null);
					// An order contributes both the stop-level Signature task for it and its own
					// order-level task.
					Task stopTask = TaskHelper.getStopTask(ScreenComponentType.Signature, order);
					if (stopTask != null && !taskList.contains(stopTask))
					{
						taskList.add(stopTask);
					}
					Task orderTask = TaskHelper.getOrderTask(ScreenComponentType.Signature, order);
					if (orderTask != null && !taskList.contains(orderTask))
					{
						taskList.add(orderTask);
					}
				}

				// Deleted only after stops and orders stop referencing it, so no parent is left
				// pointing at a removed signature.
				signatureDataAccess.delete(signatureId);
			}
			// Runs before the transaction is marked successful, so an exception while
			// recalculating also leaves the unlock unmarked.
			for (Task t : taskList)
			{
				TaskHelper.recalculateTaskCompletion(t);
			}

			connection.setTransactionSuccessful();
		}
		finally
		{
			DatabaseConnectionPool.returnConnection(connection);
		}
	}

	/**
	 * Wraps the stop identity as a quantity item identity and takes the same path as the overload
	 * above.
	 */
	public static void unlock(final StopIdentity stopIdentity)
	{
		unlock(new QuantityItemIdentity(stopIdentity));
	}

	/**
	 * Locks the item and everything beneath it to the new signature. The lock from the stop's or
	 * order's current signature key is removed first, and the same parent key is used for every
	 * child. Detail levels other than Stop and Order change nothing.
	 */
	public static void lock(DatabaseConnection connection, QuantityItemIdentity identity, Signature signature)
	{
		_logger.debug("locking item");
		OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
		LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
		List<SurveyAssignment> surveyAssignments = new ArrayList<>();
		ManifestProvider manifestProvider = new ManifestProvider(connection);


		// A null or skipped signature makes the calls below only remove existing locks and add
		// none.
		boolean hasSignature = (signature != null && !signature.getSkipSignature());

		if (identity.getDetailLevel() == DetailLevel.Stop)
		{
			StopDataAccess stopDataAccess = new StopDataAccess(connection);
			Stop stop = stopDataAccess.retrieveByInternalStopId(identity.getInternalStopId());
			removeExistingAndAddNewLock(connection, signature, stop.getSignatureKey(), identity, hasSignature);
			for (Order order : orderDataAccess.retrieveForStop(identity))
			{
				removeExistingAndAddNewLock(connection, signature, stop.getSignatureKey(), new QuantityItemIdentity(order), hasSignature);
				// Survey assignments are gathered from every order and line item first; the loop
				// below locks only the ones isSurveyRequired accepts.
				surveyAssignments.addAll(manifestProvider.getSurveyAssignmentsForOrder(order, order.getOrderId()));
				for (LineItem lineItem : lineItemDataAccess.retrieveForOrder(order))
				{
					removeExistingAndAddNewLock(connection, signature, stop.getSignatureKey(), new QuantityItemIdentity(lineItem), hasSignature);
					surveyAssignments.addAll(manifestProvider.getSurveyAssignmentsForLineItem(lineItem, lineItem.getOrderId(), lineItem.getLineItemId()));
				}
			}
			for (SurveyAssignment assignment : surveyAssignments)
			{
				if (manifestProvider.isSurveyRequired(assignment))
				{
					removeExistingAndAddNewLock(connection, signature, stop.getSignatureKey(), assignment, hasSignature);
				}
			}
		}
		else if (identity.getDetailLevel() == DetailLevel.Order)
		{
			Order order = orderDataAccess.retrieveByIdentity(identity);
			removeExistingAndAddNewLock(connection, signature, order.getSignatureKey(), identity, hasSignature);
			surveyAssignments.addAll(manifestProvider.getSurveyAssignmentsForOrder(order, order.getOrderId()));
			for (LineItem lineItem : lineItemDataAccess.retrieveForOrder(order))
			{
				removeExistingAndAddNewLock(connection, signature, order.getSignatureKey(), new QuantityItemIdentity(lineItem), hasSignature);
				surveyAssignments.addAll(manifestProvider.getSurveyAssignmentsForLineItem(lineItem, lineItem.getOrderId(), lineItem.getLineItemId()));
			}
			for (SurveyAssignment assignment : surveyAssignments)
			{
				if (manifestProvider.isSurveyRequired(assignment))
				{
					removeExistingAndAddNewLock(connection, signature, order.getSignatureKey(), assignment, hasSignature);
				}
			}
		}
	}

	private static void removeExistingAndAddNewLock(DatabaseConnection connection, Signature signature, PrimaryKey existingSignaturePrimaryKey, QuantityItemIdentity identity, boolean hasSignature)
	{
		EntityLockDataAccess elda = new EntityLockDataAccess(connection);
		if (existingSignaturePrimaryKey != null && existingSignaturePrimaryKey.hasValue())
		{
			elda.removeLockForQuantityItemIdentity(existingSignaturePrimaryKey.getValue(), identity);
		}
		if (hasSignature)
		{
			elda.addLockForQuantityItemIdentity(signature.getKey().getValue(), identity);
		}
	}

	/**
	 * Same remove-then-add rule as the quantity-item overload, applied through the
	 * survey-assignment lock methods.
	 */
	private static void removeExistingAndAddNewLock(DatabaseConnection connection, Signature signature, PrimaryKey existingSignaturePrimaryKey, SurveyAssignment assignment, boolean hasSignature)
	{
		EntityLockDataAccess elda = new EntityLockDataAccess(connection);
		if (existingSignaturePrimaryKey != null && existingSignaturePrimaryKey.hasValue())
		{
			elda.removeLockForSurveyAssignment(existingSignaturePrimaryKey.getValue(), assignment);
		}
		if (hasSignature)
		{
			elda.addLockForSurveyAssignment(signature.getKey().getValue(), assignment);
		}
	}
}
