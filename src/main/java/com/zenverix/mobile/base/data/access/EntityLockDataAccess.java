/*
 * Records which signature, by id, holds locks on quantity items and survey assignments, as rows in
 * the EntityLock table, using the shared DatabaseConnection. Quantity-item locks leave
 * SurveyAssignmentId NULL, and survey-assignment locks fill it in. Order and line item ids are
 * optional: the add methods leave null or empty ids out, so those columns stay NULL. The remove
 * methods and isSurveyAssignmentLocked then match blank ids with IS NULL. The getSignatureKeys
 * methods and isQuantityItemLocked instead drop the filter, so a blank id matches any stored
 * value.
 */
package com.zenverix.mobile.base.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.List;

public class EntityLockDataAccess
{
    /**
     * Column names of the EntityLock table, used both in inserts and in the hand-built WHERE
     * clauses below.
     */
    private static final String KEY_SignatureId = "SignatureId";
    private static final String KEY_InternalStopId = "InternalStopId";
    private static final String KEY_SurveyAssignmentId = "SurveyAssignmentId";
    private static final String KEY_OrderId = "OrderId";
    private static final String KEY_LineItemId = "LineItemId";


    private static final String LOCK_TABLE_NAME = "EntityLock";

    private DatabaseConnection _databaseConnection;

    public EntityLockDataAccess(DatabaseConnection connection)
    {
        _databaseConnection = connection;
    }

    /**
     * Empties the lock table and then removes its row from SQLITE_SEQUENCE. If the table's key
     * uses AUTOINCREMENT, new lock ids then start over from 1.
     */
    public void deleteAllLocks()
    {
        _databaseConnection.delete(LOCK_TABLE_NAME, null, null);

        String[] tableName = new String[] { LOCK_TABLE_NAME };
        _databaseConnection.delete("SQLITE_SEQUENCE", "NAME = ?", tableName);
    }

    /**
     * Stores a quantity-item lock. SurveyAssignmentId is left unset, which is what the remove and
     * is-locked queries test with IS NULL. No check for an existing identical row is made here.
     */
    public void addLockForQuantityItemIdentity(long signatureId, QuantityItemIdentity item)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SignatureId, signatureId);
        contentValues.put(KEY_InternalStopId, item.getInternalStopId());
        // A null or empty order id is left out so the column stays NULL, which matches the IS NULL
        // branch used when the lock is removed.
        if (item.getOrderId() != null && !item.getOrderId().isEmpty())
        {
            contentValues.put(KEY_OrderId, item.getOrderId());
        }
        if (item.getLineItemId() != null && !item.getLineItemId().isEmpty())
        {
            contentValues.put(KEY_LineItemId, item.getLineItemId());
        }
        _databaseConnection.insert(LOCK_TABLE_NAME, contentValues);
    }

    /**
     * Deletes only the row that matches the item exactly, blank ids included. For example,
     * signature 7, stop 12, order "A" and no line item give the clause "SurveyAssignmentId IS NULL
     * AND SignatureId=? AND InternalStopId=? AND OrderId=? AND LineItemId IS NULL" with arguments
     * 7, 12 and A.
     */
    public void removeLockForQuantityItemIdentity(long signatureId, QuantityItemIdentity item)
    {
        // Only quantity locks are matched, so survey assignment locks are left in place.
        StringBuilder queryClause = new StringBuilder(String.format("%s IS NULL AND %s=? AND %s=?",
            KEY_SurveyAssignmentId, KEY_SignatureId, KEY_InternalStopId));
        // Arguments are added in the same order as the placeholders they fill, so every appended
        // "=?" must be paired with exactly one add.
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(String.valueOf(signatureId));
        queryArgs.add(String.valueOf(item.getInternalStopId()));

        if (item.getOrderId() != null && !item.getOrderId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_OrderId)));
            queryArgs.add(item.getOrderId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL",
                KEY_OrderId)));
        }
        if (item.getLineItemId() != null && !item.getLineItemId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_LineItemId)));
            queryArgs.add(item.getLineItemId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL",
                KEY_LineItemId)));
        }

        String[] queryArguments = new String[queryArgs.size()];
        _databaseConnection.delete(LOCK_TABLE_NAME, queryClause.toString(), queryArgs.toArray(queryArguments));
    }

    /**
     * Removes one survey-assignment lock, matched on signature, assignment key and stop. Order and
     * line item are compared exactly, so a blank id matches only a NULL column.
     */
    public void removeLockForSurveyAssignment(long signatureId, SurveyAssignment surveyAssignment)
    {
        StringBuilder queryClause = new StringBuilder(String.format("%s=? AND %s=? AND %s=?",
            KEY_SignatureId, KEY_SurveyAssignmentId, KEY_InternalStopId));
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(String.valueOf(signatureId));
        queryArgs.add(String.valueOf(surveyAssignment.getKey().getValue()));
        queryArgs.add(String.valueOf(surveyAssignment.getInternalStopId()));
        if ((surveyAssignment.getOrderId() != null) && !surveyAssignment.getOrderId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?", KEY_OrderId)));
            queryArgs.add(surveyAssignment.getOrderId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL", KEY_OrderId)));
        }
        if ((surveyAssignment.getLineItemId() != null) && !surveyAssignment.getLineItemId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?", KEY_LineItemId)));
            queryArgs.add(surveyAssignment.getLineItemId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL", KEY_LineItemId)));
        }
        String[] queryArguments = new String[queryArgs.size()];
        _databaseConnection.delete(LOCK_TABLE_NAME, queryClause.toString(), queryArgs.toArray(queryArguments));
    }

    /**
     * Unlike a quantity lock, this row carries the assignment key in SurveyAssignmentId, which is
     * how the two kinds of lock are told apart.
     */
    public void addLockForSurveyAssignment(long signatureId, SurveyAssignment surveyAssignment)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_SignatureId, signatureId);
        contentValues.put(KEY_InternalStopId, surveyAssignment.getInternalStopId());
        contentValues.put(KEY_SurveyAssignmentId, surveyAssignment.getKey().getValue());
        if (surveyAssignment.getOrderId() != null && !surveyAssignment.getOrderId().isEmpty())
        {
            contentValues.put(KEY_OrderId, surveyAssignment.getOrderId());
        }
        if (surveyAssignment.getLineItemId() != null && !surveyAssignment.getLineItemId().isEmpty())
        {
            contentValues.put(KEY_LineItemId, surveyAssignment.getLineItemId());
        }
        _databaseConnection.insert(LOCK_TABLE_NAME, contentValues);
    }

    /**
     * Deletes every lock the signature holds, of both kinds. Returns true when at least one row
     * was removed and false when the signature held none.
     */
    public boolean deleteLocksForSignature(long signatureId)
    {
        return _databaseConnection.delete(LOCK_TABLE_NAME, String.format("%s=?", KEY_SignatureId),
            new String[] { String.valueOf(signatureId) }) > 0;
    }

    /**
     * Lists signatures whose locks cover the item's stop, and its order and line item when those
     * are set. SurveyAssignmentId is not tested, so survey-assignment locks at the same place are
     * included. A blank order or line item adds no filter, so it matches locks on any value.
     */
    public List<PrimaryKey> getSignatureKeysLockingItem(QuantityItemIdentity quantityItemIdentity)
    {
        List<PrimaryKey> keys = new ArrayList<PrimaryKey>();
        Cursor cursor = null;
        try
        {
            StringBuilder querySelect = new StringBuilder(String.format("%s=?", KEY_InternalStopId));
            List<String> queryArgs = new ArrayList<String>();
            queryArgs.add(String.valueOf(quantityItemIdentity.getInternalStopId()));
            if (quantityItemIdentity.getOrderId() != null && !quantityItemIdentity.getOrderId().isEmpty())
            {
                querySelect.append(new StringBuilder(String.format(" AND %s=?",
                    KEY_OrderId)));
                queryArgs.add(quantityItemIdentity.getOrderId());
            }
            if (quantityItemIdentity.getLineItemId() != null && !quantityItemIdentity.getLineItemId().isEmpty())
            {
                querySelect.append(new StringBuilder(String.format(" AND %s=?",
                    KEY_LineItemId)));
                queryArgs.add(quantityItemIdentity.getLineItemId());
            }

            String[] queryArguments = new String[queryArgs.size()];
            cursor = _databaseConnection.query(LOCK_TABLE_NAME, null, querySelect.toString(),
                queryArgs.toArray(queryArguments), null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    PrimaryKey key = new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SignatureId)));
                    // One signature can own several matching rows, so keys already in the list, by
                    // PrimaryKey equality, are not added again.
                    if (!keys.contains(key))
                    {
                        keys.add(key);
                    }
                }
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even when getColumnIndexOrThrow throws
            // for a missing column.
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return keys;
    }

    /**
     * Matches like getSignatureKeysLockingItem but only rows with this assignment key, and blank
     * order or line item ids again add no filter. Keys are not de-duplicated, so a signature with
     * two matching rows appears twice.
     */
    public List<PrimaryKey> getSignatureKeysLockingAssignment(SurveyAssignment surveyAssignment)
    {
        List<PrimaryKey> keys = new ArrayList<PrimaryKey>();
        Cursor cursor = null;
        try
        {
            StringBuilder querySelect = new StringBuilder(String.format("%s=? AND %s=?",
                KEY_SurveyAssignmentId, KEY_InternalStopId));
            List<String> queryArgs = new ArrayList<String>();
            queryArgs.add(String.valueOf(surveyAssignment.getKey().getValue()));
            queryArgs.add(String.valueOf(surveyAssignment.getInternalStopId()));

            if (surveyAssignment.getOrderId() != null && !surveyAssignment.getOrderId().isEmpty())
            {
                querySelect.append(new StringBuilder(String.format(" AND %s=?",
                    KEY_OrderId)));
                queryArgs.add(surveyAssignment.getOrderId());
            }
            if (surveyAssignment.getLineItemId() != null && !surveyAssignment.getLineItemId().isEmpty())
            {
                querySelect.append(new StringBuilder(String.format(" AND %s=?",
                    KEY_LineItemId)));
                queryArgs.add(surveyAssignment.getLineItemId());
            }

            String[] queryArguments = new String[queryArgs.size()];
            cursor = _databaseConnection.query(LOCK_TABLE_NAME, null, querySelect.toString(),
                queryArgs.toArray(queryArguments), null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    keys.add(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SignatureId))));
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return keys;
    }

    /**
     * Checks for any quantity lock, whichever signature holds it. Blank ids are not constrained:
     * an item at stop 12 with no order id counts as locked if any quantity lock exists at stop 12,
     * whatever order that lock names.
     */
    public boolean isQuantityItemLocked(QuantityItemIdentity quantityItemIdentity)
    {
        StringBuilder queryClause = new StringBuilder(String.format("%s IS NULL AND %s=?",
            KEY_SurveyAssignmentId, KEY_InternalStopId));
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(String.valueOf(quantityItemIdentity.getInternalStopId()));

        if (quantityItemIdentity.getOrderId() != null && !quantityItemIdentity.getOrderId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_OrderId)));
            queryArgs.add(quantityItemIdentity.getOrderId());
        }
        if (quantityItemIdentity.getLineItemId() != null && !quantityItemIdentity.getLineItemId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_LineItemId)));
            queryArgs.add(quantityItemIdentity.getLineItemId());
        }

        String[] queryArguments = new String[queryArgs.size()];
        return _databaseConnection.queryNumEntries(LOCK_TABLE_NAME, queryClause.toString(),
            queryArgs.toArray(queryArguments)) > 0;
    }

    /**
     * Unlike isQuantityItemLocked, blank order and line item ids are matched with IS NULL, so only
     * a lock stored with the same blank fields counts.
     */
    public boolean isSurveyAssignmentLocked(SurveyAssignment surveyAssignment)
    {
        StringBuilder queryClause = new StringBuilder(String.format("%s=? AND %s=?",
            KEY_SurveyAssignmentId, KEY_InternalStopId));
        List<String> queryArgs = new ArrayList<String>();
        queryArgs.add(String.valueOf(surveyAssignment.getKey().getValue()));
        queryArgs.add(String.valueOf(surveyAssignment.getInternalStopId()));

        if (surveyAssignment.getOrderId() != null && !surveyAssignment.getOrderId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_OrderId)));
            queryArgs.add(surveyAssignment.getOrderId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL",
                KEY_OrderId)));
        }
        if (surveyAssignment.getLineItemId() != null && !surveyAssignment.getLineItemId().isEmpty())
        {
            queryClause.append(new StringBuilder(String.format(" AND %s=?",
                KEY_LineItemId)));
            queryArgs.add(surveyAssignment.getLineItemId());
        }
        else
        {
            queryClause.append(new StringBuilder(String.format(" AND %s IS NULL",
                KEY_LineItemId)));
        }

        String[] queryArguments = new String[queryArgs.size()];
        return _databaseConnection.queryNumEntries(LOCK_TABLE_NAME, queryClause.toString(),
            queryArgs.toArray(queryArguments)) > 0;
    }
}
