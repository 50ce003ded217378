/*
 * Maps Order objects to and from rows of the ProductOrder table, and runs the order-specific
 * queries and updates on top of the inherited insert, update and quantity helpers.
 * prepareForInsert flattens an order into column values: its user fields, quantity and cancel
 * code. getData rebuilds an order from a cursor row, so the two must stay in step column for
 * column. The retrieval methods build a where clause, query through the shared
 * _databaseConnection, turn rows into orders with getAll or getData, and close the cursor in a
 * finally block. Enums are stored as ordinals or integer codes, and the query filters compare
 * against those numbers directly. updateUserDefined, updateDescriptor and updateConsignee set the
 * IsModified flag that retrieveModifiedForStop selects on.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.QuantityDatabaseDataAccess;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderCancelReasonCode;
import com.zenverix.mobile.base.entities.OrderIdentity;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * Handles data accesses to the product order table
 */
public class OrderDataAccess extends QuantityDatabaseDataAccess<Order>
{

    /**
     * Used only by retrieveAllHazmatOrders, to log a failed query before it falls back to an empty
     * list.
     */
    private static final ILog _logger = LogManager.getLogger(OrderDataAccess.class.getSimpleName());

    /**
     * The flag a record can have to indicate that it has been modified locally, meaning it should be
     * transmitted to the server
     */
    private static final int ORDER_IS_MODIFIED = 1;

    /**
     * The orders table identifier
     */
    public static final String TABLE_NAME = "ProductOrder";

    /**
     * Name of the view that retrieveForScanning reads instead of ProductOrder when isUnified is
     * true.
     */
    public static final String UNPAIRED_ORDERS_VIEW_TABLE_NAME = "UnpairedOrders";

    
    /**
     * Link from an order to its stop; every stop-scoped query, update and delete here filters on
     * this column, and moveOrders and copyOrders rewrite it.
     */
    public static final String KEY_InternalStopId = "InternalStopId";
    public static final String KEY_OrderId = "OrderId";
    public static final String KEY_Instructions = "Instructions";
    public static final String KEY_Descriptor = "Descriptor";
    public static final String KEY_LineItemPreference = "LineItemPreference";
    public static final String KEY_SignatureId = "SignatureId";
    public static final String KEY_Consignee = "Consignee";
    public static final String KEY_IsConsigneeHelperCaptured = "IsConsigneeHelperCaptured";
    /**
     * Written only by updateUserDefined, updateDescriptor and updateConsignee, never by
     * prepareForInsert, and read by retrieveModifiedForStop.
     */
    public static final String KEY_IsModified = "IsModified";
    /**
     * Holds QuantityItemSource.toInteger(); getData converts it back with fromInteger and
     * retrieveBySourceForStop compares against the same integer.
     */
    public static final String KEY_SOURCE = "Source";
    /**
     * Holds HazmatType.toInt of the order's hazmat set; retrieveAllHazmatOrders selects rows where
     * this value is non-zero.
     */
    public static final String KEY_HazmatTypes = "HazmatTypes";
    /**
     * Written in prepareForInsert and read back in getData; no query in this class filters on the
     * two cancel columns.
     */
    private static final String KEY_CancelCode = "CancelCode";
    private static final String KEY_CancelDescription = "CancelDescription";
    public static final String KEY_IsCancelled = "IsCanceled";

    // User defined field keys
    public static final String KEY_UserField1 = "UserField1";
    public static final String KEY_UserField2 = "UserField2";
    public static final String KEY_UserField3 = "UserField3";
    public static final String KEY_UserField4 = "UserField4";
    public static final String KEY_UserField5 = "UserField5";
    public static final String KEY_UserField6 = "UserField6";

    /**
     * Constructs a data access object for the product order table.
     *
     * @param databaseConnection The database linkage utilized when accessing this data access object
     */
    public OrderDataAccess(DatabaseConnection databaseConnection)
    {
        super(databaseConnection, TABLE_NAME);
    }

    /**
     * Flattens the order into one ContentValues row; getData reads the same columns back, so a
     * column added here must also be read there. IsModified is left out of these values.
     */
    @Override
    protected ContentValues prepareForInsert(Order order)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_OrderId, order.getOrderId());
        values.put(KEY_InternalStopId, order.getInternalStopId());
        values.put(KEY_Descriptor, order.getDescriptor());
        values.put(KEY_Instructions, order.getInstructions());
        values.put(KEY_Consignee, order.getConsignee());
        values.put(KEY_SignatureId, order.getSignatureKey().getValue());
        values.put(KEY_IsConsigneeHelperCaptured, order.isConsigneeHelperCaptured());
        // Stored as the enum ordinal and read back by indexing values() in getData, so reordering
        // the LineItemTypeDefault constants changes the meaning of existing rows.
        values.put(KEY_LineItemPreference, order.getLineItemPreference().ordinal());
        values.put(KEY_SOURCE, order.getSource().toInteger());
        // A null hazmat set is stored as 0, which retrieveAllHazmatOrders then excludes.
        values.put(KEY_HazmatTypes, order.getHazmatTypes() != null ? HazmatType.toInt(order.getHazmatTypes()) : 0);
        values.put(KEY_UserField1, order.getUserDefined().getField1());
        values.put(KEY_UserField2, order.getUserDefined().getField2());
        values.put(KEY_UserField3, order.getUserDefined().getField3());
        values.put(KEY_UserField4, order.getUserDefined().getField4());
        values.put(KEY_UserField5, order.getUserDefined().getField5());
        values.put(KEY_UserField6, order.getUserDefined().getField6());

        // The flag passed here matches the one getData passes to getQuantity, so quantities are
        // written and read with the same setting.
        putQuantity(values, order.getQuantity(), true);
        putBoolean(values, KEY_IsCancelled, order.isCancelled());
        // Without a cancel code, both cancel columns are written as null.
        values.put(KEY_CancelCode, order.getCancelCode() != null ? order.getCancelCode().getCode() : null);
        values.put(KEY_CancelDescription, order.getCancelCode() != null ? order.getCancelCode().getDescription() : null);

        return values;
    }

    /**
     * Rebuilds one order from the cursor's current row by column name. The cursor must already be
     * on a row and carry every ProductOrder column, which is why the queries here select all
     * columns (a null projection or ProductOrder.*).
     */
    @Override
    protected Order getData(Cursor cursor)
    {
        Order order = new Order();
        order.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow("_id"))));
        order.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_OrderId)));
        order.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalStopId)));
        order.setInstructions(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Instructions)));
        order.setDescriptor(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Descriptor)));
        order.setConsignee(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Consignee)));
        // A signature cleared by updateSignature(null) reads back here as -1.
        order.getSignatureKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SignatureId)));
        order.setConsigneeHelperCaptured(getBoolean(cursor, KEY_IsConsigneeHelperCaptured));
        // A stored ordinal outside the enum's range throws ArrayIndexOutOfBoundsException at this
        // point.
        order.setLineItemPreference(Order.LineItemTypeDefault.values()[cursor.getInt(cursor.getColumnIndexOrThrow(KEY_LineItemPreference))]);
        order.setHazmatTypes(HazmatType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HazmatTypes))));
        order.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField1)));
        order.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField2)));
        order.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField3)));
        order.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField4)));
        order.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField5)));
        order.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField6)));

        order.setQuantity(getQuantity(cursor, true));

        order.isCancelled(getBoolean(cursor, KEY_IsCancelled));

        // A cancel code object is built even when both cancel columns are null, so an order read
        // here never has a null cancel code; its code and description may be null instead.
        OrderCancelReasonCode cancelCode = new OrderCancelReasonCode();
        cancelCode.setRegion(new Region());
        cancelCode.setCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CancelCode)));
        cancelCode.setDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CancelDescription)));
        order.setCancelCode(cancelCode);

        order.setSource(QuantityItemSource.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SOURCE))));

        return order;
    }

    /**
     * Overwrites the order's own source before the inherited insert, so the caller's object
     * changes too; copyOrders calls the one-argument insert and keeps the source read from the
     * row.
     */
    public void insert(Order order, QuantityItemSource source)
    {
        order.setSource(source);
        super.insert(order);
    }
    
    /**
     * Returns the orders of the given stop, including cancelled ones.
     */
    public List<Order> retrieveForStop(IStopIdentity stopIdentity)
    {
        return retrieveForStop(stopIdentity, true);
    }

    /**
     * Returns one stop's orders sorted by OrderId. When includeCancelled is false a second bound
     * condition is added, giving "InternalStopId = ? AND IsCanceled = ?" with the arguments {stop
     * id, "0"}.
     */
    public List<Order> retrieveForStop(IStopIdentity stopIdentity, boolean includeCancelled)
    {
        Cursor cursor = null;
        List<Order> list = new ArrayList<>();

        try
        {
            String whereClause = KEY_InternalStopId + " = ?";

            List<String> arguments = new ArrayList<>();
            arguments.add(Long.toString(stopIdentity.getInternalStopId()));
            
            if(!includeCancelled)
            {
                whereClause += " AND " + KEY_IsCancelled + " = ?";
                arguments.add("0");
            }
            
            cursor = _databaseConnection.query(_table, null, whereClause,
                    arguments.toArray(new String[0]), null, null, KEY_OrderId);

            // A null cursor leaves the empty list as the result.
            if (cursor != null)
            {
                list = getAll(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns a list of all the Orders associated with any of the provided stops.
     *
     * @param stopIdentifiers the stops whose orders to retrieve
     *
     * @return A list of the {@code Orders}, may be empty.
     */
    public List<Order> retrieveForStops(List<? extends IStopIdentity> stopIdentifiers)
    {
        Cursor cursor = null;
        List<Order> list = new ArrayList<>();

        try
        {
            StringBuilder whereClause = new StringBuilder();

            List<String> arguments = new ArrayList<>();
            // One "InternalStopId = ?" term per stop joined with OR, with a bound argument for
            // each; for example, two stops give "InternalStopId = ? OR InternalStopId = ?" with
            // two arguments. An empty list returns no orders.
            if (stopIdentifiers.isEmpty())
            {
                return list;
            }

            for (int i = 0; i < stopIdentifiers.size(); i++)
            {
                IStopIdentity identity = stopIdentifiers.get(i);

                if (i > 0)
                {
                    whereClause.append(" OR ");
                }
                whereClause.append(KEY_InternalStopId).append(" = ?");

                arguments.add(String.valueOf(identity.getInternalStopId()));
            }

            // The orders of all the stops come back in one list sorted by OrderId, not grouped by
            // stop.
            cursor = _databaseConnection.query(_table, null, whereClause.toString(),
                    arguments.toArray(new String[0]), null, null, KEY_OrderId);

            // No cursor means no orders; the finally block still runs on this early return.
            if (cursor == null)
            {
                return list;
            }

            list = getAll(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns a list of all orders that have the stopIdentifier specified and have been modified locally
     *
     * @param stopIdentity the stop id to retrieve modified orders for
     */
    public List<Order> retrieveModifiedForStop(IStopIdentity stopIdentity)
    {
        // The modified flag value is formatted into the SQL text, giving "InternalStopId=? AND
        // IsModified=1", so only the stop id is bound; rows come back in no set order.
        String where = String.format(Locale.US, "%s=? AND %s=%d", KEY_InternalStopId, KEY_IsModified, ORDER_IS_MODIFIED);
        Cursor cursor = null;
        List<Order> list = new ArrayList<>();

        try
        {
            cursor = _databaseConnection.query(_table, null, where, new String[]{Long.toString(stopIdentity.getInternalStopId())}, null, null, null);

            if (cursor != null)
            {
                list = getAll(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Retrieves the set of unpaired orders
     *
     * @param isUnified    Whether or not to use the unified unpaired orders view.
     * @param onlyDelivery Whether or not to filter all pickup quantity types from the result.
     *
     * @return a list of {@code Order Orders} that have not been paired or in the case of the unified table,
     * are themselves unpaired.
     */
    public List<Order> retrieveForScanning(boolean isUnified, boolean onlyDelivery)
    {
        // The unified view goes through the same getData, so it must expose every ProductOrder
        // column or getColumnIndexOrThrow fails.
        String tableName = isUnified ? UNPAIRED_ORDERS_VIEW_TABLE_NAME : TABLE_NAME;
        Cursor cursor = null;

        try
        {
            String selectAllNonPickupSignable = null;
            String[] quantityTypes = null;

            // Excludes only rows whose QuantityType equals the Pickup ordinal, so rows of any
            // other type, such as Both, stay in the result; without onlyDelivery the selection is
            // null and every row is returned.
            if (onlyDelivery)
            {
                selectAllNonPickupSignable = String.format(Locale.US, "%s <> ?", "QuantityType");
                quantityTypes = new String[]
                        {
                                String.valueOf(QuantityType.Pickup.ordinal())
                        };
            }

            cursor = _databaseConnection.query(tableName, null, selectAllNonPickupSignable, quantityTypes, null, null, null);
            // The cursor goes straight to getAll, and the finally block closes it once the list is
            // built.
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
     * Reassigns every order of one stop to another with a single UPDATE. The target id is bound
     * first, for the SET placeholder, and the source id second, for the WHERE placeholder.
     */
    public void moveOrders(IStopIdentity fromStopIdentifier, IStopIdentity toStopIdentifier)
    {
        String statement = String.format(Locale.US, "UPDATE %1$s SET %2$s = ? WHERE %2$S = ?", TABLE_NAME, KEY_InternalStopId);
        _databaseConnection.execRaw(statement, new Object[]
                {
                        String.valueOf(toStopIdentifier.getInternalStopId()), String.valueOf(fromStopIdentifier.getInternalStopId())
                });
    }

    /**
     * Retrieves an {@code Order} by its stop id and {@code OrderId}.
     *
     * @param orderIdentity the identity of the order to retrieve
     *
     * @return an {@link Order} or null if it does not exist
     */
    public Order retrieveByIdentity(IOrderIdentity orderIdentity)
    {
        Order order = null;
        Cursor cursor = null;
        try
        {

            // Matches on the pair of stop id and OrderId; if several rows match only the first is
            // returned, and no match leaves the result null.
            String whereClause = String.format(Locale.US, "%1$s = ? AND %2$s = ?", KEY_InternalStopId, KEY_OrderId);
            String[] whereParams = new String[]
                    {
                            String.valueOf(orderIdentity.getInternalStopId()),
                            orderIdentity.getOrderId()
                    };

            cursor = _databaseConnection.query(TABLE_NAME, null, whereClause, whereParams, null, null, null);

            if (cursor.moveToNext())
            {
                order = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return order;
    }

    /**
     * Updates the quantity assigned to the provided item.
     *
     * @param quantityItem the quantity item to update (must have a {@code DetailLevel} of {@code Order},
     */
    public void updateQuantity(QuantityItem quantityItem)
    {
        // Only order-level items are accepted; any other detail level throws
        // IllegalArgumentException before the database is touched.
        if (quantityItem.getDetailLevel() != DetailLevel.Order)
        {
            throw new IllegalArgumentException("The provided detail level (" + quantityItem.getDetailLevel() + ") is not supported");
        }

        // Hands over to the inherited updateQuantity with the item's own quantity.
        updateQuantity(quantityItem, quantityItem.getQuantity());
    }

    /**
     * Updates the quantity assigned to the provided order.
     *
     * @param order    The order to update the quantity of.
     * @param quantity The quantity to assign to the order.
     */
    public void updateQuantity(Order order, Quantity quantity)
    {
        // Wraps the order as a QuantityItem so it takes the same inherited updateQuantity path as
        // the item overload.
        QuantityItem item = new QuantityItem(order);
        updateQuantity(item, quantity);
    }

    /**
     * Zeros all the quantities for every item under the provided identity item.
     *
     * @param identity    An identity within which values need to be zeroed/reset.
     * @param fromPlanned if {@code true} copy the planned to the actuals, otherwise zero the actuals
     */
    public void resetQuantities(QuantityItemIdentity identity, boolean fromPlanned)
    {
        // Builds one UPDATE statement. It zeroes every size column of each OSD part, then sets
        // each Actual size column either to the Planned column of the same size or to 0. Each
        // assignment is appended as "column=value," so that the final comma can be dropped before
        // any WHERE clause.
        List<String> whereParams = new ArrayList<>();
        StringBuilder builder = new StringBuilder("UPDATE ").append(TABLE_NAME).append(" SET ");

        // zero all OSD quantities
        for (Quantity.ComponentPart part : Quantity.ComponentPart.getOSDSet())
        {
            for (QuantityPart.Size size : QuantityPart.Size.values())
            {
                builder.append(getColumnName(part, size)).append("=0,");
            }
        }

        // copy the planned to the actual
        for (QuantityPart.Size size : QuantityPart.Size.values())
        {
            builder.append(getColumnName(Quantity.ComponentPart.Actual, size)).append("=");
            if (fromPlanned)
            {
                builder.append(getColumnName(Quantity.ComponentPart.Planned, size)).append(",");
            }
            else
            {
                builder.append("0").append(",");
            }
        }

        // remove the last comma
        builder.deleteCharAt(builder.length() - 1);

        // Without stop-level detail no WHERE is added, so the reset applies to every row of
        // ProductOrder and an empty argument array is passed.
        if (identity.getDetailLevel().isStopLevelDetailAvailable())
        {
            builder.append(" WHERE ").append(KEY_InternalStopId).append("=?");
            whereParams.add(String.valueOf(identity.getInternalStopId()));
        }

        _databaseConnection.execRaw(builder.toString(), whereParams.toArray(new String[0]));
    }

    /**
     * Selects and returns a quantity object for the specified stop by summing all the quantities within the stop
     *
     * @param stopIdentity the stop id
     *
     * @return A {@code Quantity} object if the stop exists else a quantity object with no fields specified.
     */
    public Quantity retrieveRolledUpQuantityForStop(IStopIdentity stopIdentity)
    {
        // Adds the stop's per-type quantities into one Quantity. A stop with no orders gives an
        // empty map and so a new, unfilled Quantity. The map is a HashMap, so combine is applied
        // in no fixed type order.
        Map<QuantityType, Quantity> quantitiesByType = retrieveRolledUpQuantitiesByTypeForStop(stopIdentity);
        Quantity stopQuantity = new Quantity();

        for (Quantity typeQuantity : quantitiesByType.values())
        {
            stopQuantity.combine(typeQuantity, true);
        }

        return stopQuantity;
    }

    /**
     * Selects and returns a quantity objects for the specified stop grouped by {@code QuantityType}.
     *
     * @param stopIdentity the stop id
     *
     * @return A {@link HashMap} object mapping quantity types to an aggregate {@link Quantity}
     */
    public Map<QuantityType, Quantity> retrieveRolledUpQuantitiesByTypeForStop(IStopIdentity stopIdentity)
    {
        Map<QuantityType, Quantity> quantitiesByType = new HashMap<>();

        StringBuilder builder = new StringBuilder();
        // Emits "SELECT QuantityType, SUM(c) as c" for each part and size column c, aliasing each
        // sum to its own column name so getQuantity reads the summed row by the same names it uses
        // on a plain row. GROUP BY QuantityType makes each type one row.
        builder.append("SELECT ").append("QuantityType").append(',');
        for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
        {
            for (QuantityPart.Size size : QuantityPart.Size.values())
            {
                String componentKey = getColumnName(part, size);
                builder.append(" SUM(").append(componentKey).append(") as ").append(componentKey).append(",");
            }
        }
        // These input quality and timestamp columns are not summed; in a grouped SQLite query, a
        // bare column like this takes its value from one of the group's rows.
        for (Quantity.ComponentPart part : Quantity.ComponentPart.getPrimaryPartSet())
        {
            builder.append(part.name()).append("QuantityInputQuality").append(",");
            builder.append(part.name()).append("QuantityInputTimestamp").append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append(" FROM ").append(TABLE_NAME).append(" WHERE ").append(KEY_InternalStopId).append(" = ? GROUP BY ").append("QuantityType");

        Cursor cursor = null;

        try
        {
            String sql = builder.toString();
            String[] selectionArgs = new String[]
                    {
                            String.valueOf(stopIdentity.getInternalStopId())
                    };

            cursor = _databaseConnection.rawQuery(sql, selectionArgs);
            while (cursor.moveToNext())
            {
                Quantity quantity = getQuantity(cursor, false);
                // Grouping gives one row per type, so each type key is put once.
                quantitiesByType.put(quantity.getType(), quantity);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return quantitiesByType;
    }

    /**
     * Copies the stop's orders, optionally skipping cancelled ones, onto the destination stop.
     * Each row is read with getData, repointed to the destination stop id, and inserted through
     * the inherited insert, keeping its source, quantities and cancel state.
     */
    public void copyOrders(IStopIdentity source, IStopIdentity destination, boolean includeCancelled)
    {
        Cursor cursor = null;
        try
        {
            String whereClause = KEY_InternalStopId + " = ?";

            List<String> whereArgs = new ArrayList<>();
            whereArgs.add(Long.toString(source.getInternalStopId()));

            if(!includeCancelled)
            {
                whereClause += " AND " + KEY_IsCancelled + " = ?";
                whereArgs.add("0");
            }

            cursor = _databaseConnection.query(TABLE_NAME, null, whereClause, whereArgs.toArray(new String[0]), null, null, null);

            while (cursor.moveToNext())
            {
                Order order = getData(cursor);
                order.setInternalStopId(destination.getInternalStopId());
                insert(order);
            }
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
     * Replaces all six user fields by primary key and marks the row modified so
     * retrieveModifiedForStop picks it up; a null field is written as null.
     */
    public void updateUserDefined(Order order, UserDefined userDefined)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_UserField1, userDefined.getField1());
        values.put(KEY_UserField2, userDefined.getField2());
        values.put(KEY_UserField3, userDefined.getField3());
        values.put(KEY_UserField4, userDefined.getField4());
        values.put(KEY_UserField5, userDefined.getField5());
        values.put(KEY_UserField6, userDefined.getField6());
        values.put(KEY_IsModified, ORDER_IS_MODIFIED);

        super.update(order.getKey(), values);
    }

    /**
     * Changes only the descriptor, by primary key, and marks the row modified.
     */
    public void updateDescriptor(Order order, String descriptor)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_Descriptor, descriptor);
        values.put(KEY_IsModified, ORDER_IS_MODIFIED);

        super.update(order.getKey(), values);
    }

    /**
     * Targets rows by stop id and OrderId rather than by primary key, so every row matching that
     * pair is updated; the consignee, the helper-captured flag and the modified flag are set
     * together.
     */
    public void updateConsignee(IOrderIdentity orderIdentity, String consignee, boolean isHelperCaptured)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_Consignee, consignee);
        values.put(KEY_IsModified, ORDER_IS_MODIFIED);
        values.put(KEY_IsConsigneeHelperCaptured, isHelperCaptured);

        String whereClause = String.format(Locale.US, "%1$s = ? AND %2$s = ?", KEY_InternalStopId, KEY_OrderId);
        String[] whereParams = new String[]
                {
                        String.valueOf(orderIdentity.getInternalStopId()),
                        orderIdentity.getOrderId()
                };

        _databaseConnection.update(TABLE_NAME, values, whereClause, whereParams);
    }

    /**
     * Returns true when at least one order row of the stop was deleted, and false when the stop
     * had none.
     */
    public boolean deleteByStopId(IStopIdentity stopIdentity)
    {
        return _databaseConnection.delete(TABLE_NAME, KEY_InternalStopId + "=?", new String[]
                {
                        String.valueOf(stopIdentity.getInternalStopId())
                }) > 0;
    }

    /**
     * Finds orders whose SignatureId equals the given id; passing -1 finds orders whose signature
     * was cleared by updateSignature.
     */
    public List<Order> getOrdersWithSignature(long signatureId)
    {
        Cursor cursor = null;
        List<Order> list = new ArrayList<>();

        try
        {
            String[] selectionArgs = new String[]
                    {
                            String.valueOf(signatureId)
                    };

            cursor = _databaseConnection.query(_table, null, KEY_SignatureId + "=?", selectionArgs, null, null, null);

            if (cursor != null)
            {
                list = getAll(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return list;
    }

    public List<Order> retrieveForInventory()
    {
        // Joins each order to its Stop row and keeps all deliveries, plus pickups whose stop has
        // ActualDepart set. The two placeholders take the Delivery and Pickup ordinals in that
        // order, and the inner join drops orders whose stop row is missing.
        String sql = String.format(Locale.US,
                "SELECT %1$s.* FROM %1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s " + "WHERE %1$s.%5$s = ? OR (%2$s.%6$s IS NOT NULL AND %1$s" + ".%5$s" + " = ?)" + " ORDER BY %1$s.%7$s",
                TABLE_NAME, "Stop", KEY_InternalStopId, "InternalStopId", "QuantityType", "ActualDepart",
                KEY_OrderId);

        String[] selectionArgs = new String[]
                {
                        String.valueOf(QuantityType.Delivery.ordinal()), String.valueOf(QuantityType.Pickup.ordinal())
                };

        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(sql, selectionArgs);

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

    public List<Order> retrieveAllHazmatOrders()
    {
        // Selects orders with a non-zero hazmat value whose QuantityType is Delivery, Both, None
        // or Pickup and that have a Stop row, sorted by OrderId; the four bound ordinals fill the
        // four placeholders in order.
        String sql = String.format(Locale.US,
                "SELECT %1$s.* FROM %1$s INNER JOIN %2$s " + "ON %1$s.%3$s = %2$s.%4$s " + "WHERE %1$s.%7$s != 0 AND " + "( %1$s.%5$s = ? OR %1$s.%5$s = ? OR %1$s.%5$s = ? OR %1$s.%5$s = ? )" + " ORDER BY %1$s.%6$s",
                TABLE_NAME, "Stop", KEY_InternalStopId, "InternalStopId", "QuantityType", KEY_OrderId, KEY_HazmatTypes);

        String[] selectionArgs = new String[]
                {
                        String.valueOf(QuantityType.Delivery.ordinal()), String.valueOf(QuantityType.Both.ordinal()),
                        String.valueOf(QuantityType.None.ordinal()), String.valueOf(QuantityType.Pickup.ordinal())
                };

        Cursor cursor = null;
        try
        {
            cursor = _databaseConnection.rawQuery(sql, selectionArgs);

            return getAll(cursor);
        }
        catch (Exception e)
        {
            // Log any failure of the raw query and fall back to an empty list
            _logger.error(String.format("Caught an exception when trying to retrieve all hazmat types of orders: %s", e.getMessage()), e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // Reached only after the catch block has logged an exception.
        return new ArrayList<>();
    }

    /**
     * A null signature stores -1 as the SignatureId. The row is found by stop id and OrderId, and
     * unlike updateConsignee this method leaves IsModified unchanged.
     */
    public void updateSignature(IOrderIdentity orderIdentity, Signature signature)
    {
        ContentValues values = new ContentValues();
        if (signature != null)
        {
            values.put(KEY_SignatureId, signature.getKey().getValue());
        }
        else
        {
            values.put(KEY_SignatureId, -1L);
        }

        String whereClause = String.format(Locale.US, "%s = ? AND %s = ?", KEY_InternalStopId, KEY_OrderId);
        String[] whereParams = new String[]
                {
                        String.valueOf(orderIdentity.getInternalStopId()),
                        orderIdentity.getOrderId()
                };

        _databaseConnection.update(TABLE_NAME, values, whereClause, whereParams);
    }

    public List<OrderIdentity> retrieveSignedItems(Long[] stopIds)
    {
        // The join expression is passed as the table argument of query, so each result row is an
        // order joined to the Signature row its SignatureId points at.
        String sql = String.format(Locale.US, "%1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s",
                TABLE_NAME, "Signature",
                KEY_SignatureId, "_id");

        // Stop ids are written into the SQL text rather than bound; for stopIds {4, 7} the clause
        // is "HasSignature <> 0 AND InternalStopId IN(4,7)".
        String whereClause = String.format(Locale.US, "%s <> 0 AND %s IN(%s)",
                "HasSignature", KEY_InternalStopId,
                TextUtils.join(",", stopIds));
        String[] columns = new String[]{KEY_InternalStopId, KEY_OrderId};
        String[] selectArgs = null;

        Cursor cursor = null;
        List<OrderIdentity> orderIdentities = new ArrayList<>();

        try
        {
            cursor = _databaseConnection.query(sql, columns, whereClause,
                    selectArgs, null, null, null);

            while (cursor.moveToNext())
            {
                // Columns are read by position to match the columns array: index 0 is the stop id
                // and index 1 the OrderId.
                OrderIdentity identity = new OrderIdentity(cursor.getLong(0),
                        cursor.getString(1));

                orderIdentities.add(identity);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return orderIdentities;
    }

    /**
     * Uses the same join, id list and result shape as retrieveSignedItems, but selects rows whose
     * Signature has SkipSignature non-zero.
     */
    public List<OrderIdentity> retrieveSkippedSignatureItems(Long[] stopIds)
    {
        String sql = String.format(Locale.US, "%1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s",
                TABLE_NAME, "Signature",
                KEY_SignatureId, "_id");

        String whereClause = String.format(Locale.US, "%s <> 0 AND %s IN(%s)",
                "SkipSignature", KEY_InternalStopId,
                TextUtils.join(",", stopIds));
        String[] columns = new String[]{KEY_InternalStopId, KEY_OrderId};
        String[] selectArgs = null;

        Cursor cursor = null;
        List<OrderIdentity> orderIdentities = new ArrayList<>();

        try
        {
            cursor = _databaseConnection.query(sql, columns, whereClause, selectArgs, null, null, null);

            while (cursor.moveToNext())
            {
                OrderIdentity identity = new OrderIdentity(cursor.getLong(0), cursor.getString(1));
                orderIdentities.add(identity);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return orderIdentities;
    }

    /**
     * Returns one stop's orders created from the given source, matched on the same integer that
     * prepareForInsert stores; no ordering is applied.
     */
    public List<Order> retrieveBySourceForStop(IStopIdentity stopIdentity, QuantityItemSource source)
    {
        Cursor cursor = null;

        try
        {
            String whereClause = String.format(Locale.US, "%s=? AND %s=?", KEY_InternalStopId, KEY_SOURCE);
            String[] whereParams = new String[]
                    {
                            String.valueOf(stopIdentity.getInternalStopId()),
                            String.valueOf(source.toInteger())
                    };

            cursor = _databaseConnection.query(TABLE_NAME, null, whereClause, whereParams, null, null, null);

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
