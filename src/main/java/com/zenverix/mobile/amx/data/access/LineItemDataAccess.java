/*
 * Persists LineItem entities in the LineItem table. getContentValues and getLineItem convert one
 * entity to and from a row, including the quantity columns handled by the
 * QuantityDatabaseDataAccess base and six user-defined text fields; prepareForInsert and getData
 * hand these conversions to the base insert and read paths. The retrieve methods filter rows by
 * internal stop id, order id, line item id, source, modified flag or quantity type, some through
 * joins with the Stop and UnpairedOrders tables, and each closes its cursor in a finally block.
 * The remaining methods change rows in place: they move or copy items between stops, reset or roll
 * up quantities, and mark edited items as modified so that retrieveModifiedForStop can find them.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.QuantityDatabaseDataAccess;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.HazmatType;
import com.zenverix.mobile.base.entities.ILineItemIdentity;
import com.zenverix.mobile.base.entities.IOrderIdentity;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LineItemDataAccess extends QuantityDatabaseDataAccess<LineItem>
{
  public static final String TABLE_NAME = "LineItem";
  static final String KEY_INTERNAL_ROUTE_ID = "InternalRouteId";
  static final String KEY_INTERNAL_STOP_ID = "InternalStopId";
  static final String KEY_ORDER_ID = "OrderId";
  static final String KEY_LINE_ITEM_ID = "LineItemId";
  static final String KEY_DESCRIPTOR = "Descriptor";
  static final String KEY_PACKAGE_TYPE_ID = "PackageTypeId";
  static final String KEY_SKU_ID = "SkuId";
  static final String KEY_SKU_DESCRIPTION = "SkuDescription";
  static final String KEY_IS_MODIFIED = "IsModified";
  static final String KEY_SOURCE = "Source";
  static final String KEY_HAZMAT_TYPES = "HazmatTypes";

  /**
   * Value that updateUserDefined and updateDescriptor write to IsModified, and the value
   * retrieveModifiedForStop compares against.
   */
  private static final int LINE_ITEM_IS_MODIFIED = 1;

  static final String KEY_USER_FIELD_1 = "UserField1";
  static final String KEY_USER_FIELD_2 = "UserField2";
  static final String KEY_USER_FIELD_3 = "UserField3";
  static final String KEY_USER_FIELD_4 = "UserField4";
  static final String KEY_USER_FIELD_5 = "UserField5";
  static final String KEY_USER_FIELD_6 = "UserField6";

  private static final ILog _logger = LogManager.getLogger(LineItemDataAccess.class.getSimpleName());

  public LineItemDataAccess(DatabaseConnection connection)
  {
    super(connection, TABLE_NAME);
  }

  @Override
  protected ContentValues prepareForInsert(LineItem data)
  {
    return getContentValues(data);
  }

  @Override
  protected LineItem getData(Cursor cursor)
  {
    return getLineItem(cursor);
  }

  /**
   * Stamps the source onto the entity before the base insert, because getContentValues writes it
   * by calling toInteger on it; the source therefore must not be null.
   */
  public void insert(LineItem item, QuantityItemSource source)
  {
    item.setSource(source);
    super.insert(item);
  }

  /**
   * Sets the same source on every item first, then passes the whole list to the base insertAll.
   */
  public void insertAll(List<LineItem> lineItems, QuantityItemSource source)
  {
    for(LineItem lineItem : lineItems)
      lineItem.setSource(source);

    super.insertAll(lineItems);
  }

  /**
   * Static, so a row can be built without an instance. IsModified is not put here; only the update
   * methods below set it.
   */
  public static ContentValues getContentValues(LineItem item)
  {
    ContentValues values = new ContentValues();

    values.put(KEY_INTERNAL_ROUTE_ID, item.getServerRouteKey().getValue());
    values.put(KEY_INTERNAL_STOP_ID, item.getInternalStopId());
    values.put(KEY_ORDER_ID, item.getOrderId());
    values.put(KEY_LINE_ITEM_ID, item.getLineItemId());
    values.put(KEY_DESCRIPTOR, item.getDescriptor());
    values.put(KEY_PACKAGE_TYPE_ID, item.getPackageTypeId());
    values.put(KEY_SKU_ID, item.getSkuId());
    values.put(KEY_SKU_DESCRIPTION, item.getSkuDescription());
    values.put(KEY_SOURCE, item.getSource().toInteger());
    // A null hazmat set is stored as 0, which is the value retrieveAllHazmatLineItems filters out.
    values.put(KEY_HAZMAT_TYPES, item.getHazmatTypes() != null ? HazmatType.toInt(item.getHazmatTypes()) : 0);

    // Add the quantity columns
    putQuantity(values, item.getQuantity(), true);

    // Add the user defined content
    UserDefined ud = item.getUserDefined();

    values.put(KEY_USER_FIELD_1, ud.getField1());
    values.put(KEY_USER_FIELD_2, ud.getField2());
    values.put(KEY_USER_FIELD_3, ud.getField3());
    values.put(KEY_USER_FIELD_4, ud.getField4());
    values.put(KEY_USER_FIELD_5, ud.getField5());
    values.put(KEY_USER_FIELD_6, ud.getField6());

    return values;
  }

  /**
   * Expects a cursor over full LineItem rows. Each column is looked up by name with
   * getColumnIndexOrThrow, so a cursor that lacks any of these columns makes the lookup throw
   * IllegalArgumentException.
   */
  public static LineItem getLineItem(Cursor cursor)
  {
    // Create a new line item and initialize it with the table data
    LineItem item = new LineItem();

    item.getKey().setValue(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
    item.setServerRouteKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_INTERNAL_ROUTE_ID))));
    item.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_INTERNAL_STOP_ID)));
    item.setOrderId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ORDER_ID)));
    item.setLineItemId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LINE_ITEM_ID)));
    item.setDescriptor(cursor.getString(cursor.getColumnIndexOrThrow(KEY_DESCRIPTOR)));
    item.setPackageTypeId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PACKAGE_TYPE_ID)));
    item.setSkuId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SKU_ID)));
    item.setSkuDescription(cursor.getString(cursor.getColumnIndexOrThrow(KEY_SKU_DESCRIPTION)));
    item.setSource(QuantityItemSource.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SOURCE))));
    item.setHazmatTypes(HazmatType.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_HAZMAT_TYPES))));

    // Retrieve the quantity information
    item.setQuantity(getQuantity(cursor, true));

    // Retrieve the user defined content
    UserDefined userDefined = item.getUserDefined();

    userDefined.setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_1)));
    userDefined.setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_2)));
    userDefined.setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_3)));
    userDefined.setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_4)));
    userDefined.setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_5)));
    userDefined.setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_USER_FIELD_6)));

    return item;
  }

  /**
   * Returns the items of one order at one stop, sorted by stop, then order, then line item id.
   */
  public List<LineItem> retrieveForOrder(IOrderIdentity order)
  {
    Cursor cursor = null;

    try
    {
      // Get all the line items for the current stop and order
      cursor = _databaseConnection.query(TABLE_NAME,
          null,
          String.format(Locale.US, "%1$s = ? AND %2$s = ?",
              KEY_INTERNAL_STOP_ID,
              KEY_ORDER_ID),
          new String[]{ String.valueOf(order.getInternalStopId()), order.getOrderId() },
          null,
          null,
          KEY_INTERNAL_STOP_ID + ", " + KEY_ORDER_ID + ", " + KEY_LINE_ITEM_ID);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Returns every item at one stop, sorted by order id and then line item id.
   */
  public List<LineItem> retrieveForStop(IStopIdentity stopIdentity)
  {
    Cursor cursor = null;

    try
    {
      // Get all the LineItems for the specified InternalStopId
      cursor = _databaseConnection.query(
          TABLE_NAME,
          null,
          KEY_INTERNAL_STOP_ID + " = ?",
          new String[]{ String.valueOf(stopIdentity.getInternalStopId()) },
          null,
          null,
          KEY_ORDER_ID + ", " + KEY_LINE_ITEM_ID);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  public List<LineItem> retrieveForStops(List<? extends IStopIdentity> stopIdentities)
  {
    Cursor cursor = null;

    try
    {
      StringBuilder whereClause = new StringBuilder();
      List<String> whereArgs = new ArrayList<>();

      // The stop ids are joined with OR, for example two stops give "InternalStopId = ? OR
      // InternalStopId = ?" with two arguments. An empty list returns no line items.
      if(stopIdentities.isEmpty())
        return new ArrayList<>();

      for(int i = 0; i < stopIdentities.size(); i++)
      {
        if(i > 0)
          whereClause.append(" OR ");

        whereClause.append(KEY_INTERNAL_STOP_ID).append(" = ?");
        whereArgs.add(String.valueOf(stopIdentities.get(i).getInternalStopId()));
      }

      // Get all the LineItems for the specified InternalStopIds
      cursor = _databaseConnection.query(
          TABLE_NAME,
          null,
          whereClause.toString(),
          whereArgs.toArray(new String[0]),
          null,
          null,
          KEY_ORDER_ID + ", " + KEY_LINE_ITEM_ID);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * The modified flag is written into the SQL as a literal through %d, while the stop id is bound
   * as an argument.
   */
  public List<LineItem> retrieveModifiedForStop(IStopIdentity stopIdentity)
  {
    Cursor cursor = null;

    try
    {
      // Get the modified LineItems for the specified InternalStopId
      cursor = _databaseConnection.query(
          TABLE_NAME,
          null,
          String.format(Locale.US, "%s=? AND %s=%d", KEY_INTERNAL_STOP_ID, KEY_IS_MODIFIED, LINE_ITEM_IS_MODIFIED),
          new String[]{ String.valueOf(stopIdentity.getInternalStopId()) },
          null,
          null,
          null);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * When searchUnpairedForStopOnly is true, an inner join on OrderId and InternalStopId returns
   * only items whose order and stop pair appears in UnpairedOrders; when it is false, every line
   * item is read.
   */
  public List<LineItem> retrieveForScanning(boolean searchUnpairedForStopOnly, boolean excludePickups)
  {
    Cursor cursor = null;

    try
    {
      // Build the query with an unpaired orders constraint, if applicable
      String query;
      if (searchUnpairedForStopOnly)
      {
        query = String.format(Locale.US,
            "SELECT %1$s.* FROM %1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s AND %1$s.%5$s = %2$s.%6$s",
            LineItemDataAccess.TABLE_NAME,
            "UnpairedOrders",
            LineItemDataAccess.KEY_ORDER_ID,
            "OrderId",
            LineItemDataAccess.KEY_INTERNAL_STOP_ID,
            "InternalStopId");
      }
      else
      {
        query = String.format(Locale.US, "SELECT * FROM %s", LineItemDataAccess.TABLE_NAME);
      }

      // Add any selection arguments
      String[] selectionArguments = null;

      if (excludePickups)
      {
        // The WHERE is appended after the optional join, so it fits both query shapes. Pickups are
        // matched by the enum ordinal, so this filter excludes them only where the stored
        // QuantityType holds that ordinal.
        query = String.format(Locale.US, "%s WHERE %s.%s <> ?", query, LineItemDataAccess.TABLE_NAME, "QuantityType");
        selectionArguments = new String[]{ String.valueOf(QuantityType.Pickup.ordinal()) };
      }

      // Get all the LineItems
      cursor = _databaseConnection.rawQuery(query, selectionArguments);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Reassigns every line item of the source stop to the destination stop in one UPDATE. The
   * destination id is bound first because SET comes before WHERE in the statement.
   */
  public void moveLineItems(IStopIdentity source, IStopIdentity destination)
  {
    String query = String.format(Locale.US,
        "UPDATE %1$s SET %2$s = ? WHERE %2$S = ?",
        LineItemDataAccess.TABLE_NAME,
        LineItemDataAccess.KEY_INTERNAL_STOP_ID);

    String destinationIdString = String.valueOf(destination.getInternalStopId());
    String sourceIdString = String.valueOf(source.getInternalStopId());

    _databaseConnection.execRaw(query, new Object[]{ destinationIdString, sourceIdString });
  }

  /**
   * Looks up one item by stop, order and line item id. moveToNext on a fresh cursor lands on the
   * first row, so the first match is returned, or null when nothing matches.
   */
  public LineItem retrieveByIdentity(ILineItemIdentity lineItemIdentity)
  {
    Cursor cursor = null;

    try
    {
      // Get the line item for the current stop, order and line item id
      cursor = _databaseConnection.query(TABLE_NAME,
          null,
          String.format(Locale.US, "%1$s = ? AND %2$s = ? AND %3$s = ?",
              KEY_INTERNAL_STOP_ID,
              KEY_ORDER_ID,
              KEY_LINE_ITEM_ID),
          new String[]{ String.valueOf(lineItemIdentity.getInternalStopId()), lineItemIdentity.getOrderId(), lineItemIdentity.getLineItemId() },
          null,
          null,
          null);

      // Return the line item, if found
      if (cursor.moveToNext())
        return getData(cursor);
      else
        return null;
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }

  /**
   * Only line-item detail is accepted; any other detail level throws IllegalArgumentException
   * before the database is touched.
   */
  public void updateQuantity(QuantityItem item)
  {
    if (item.getDetailLevel() != DetailLevel.LineItem)
      throw new IllegalArgumentException("The provided detail level (" + item.getDetailLevel() + ") is not supported");

    updateQuantity(item, item.getQuantity());
  }

  /**
   * Wraps the LineItem in a QuantityItem so that the write goes through the same two-argument
   * QuantityItem overload that the method above calls.
   */
  public void updateQuantity(LineItem item, Quantity quantity)
  {
    this.updateQuantity(new QuantityItem(item), quantity);
  }

  /**
   * Builds one UPDATE for every matching row. Each OSD column of every size is set to 0, and each
   * Actual column is set either to the Planned column of the same size when useDispatched is true,
   * or to 0 when it is false. For example, with useDispatched each actual size column copies its
   * planned value within the same row.
   */
  public void resetQuantities(QuantityItemIdentity identity, boolean useDispatched)
  {
    StringBuilder sql = new StringBuilder();
    List<String> sqlArguments = new ArrayList<>();
    sql.append("UPDATE ").append(TABLE_NAME).append(" SET ");

    // Set all of the OSD values to zero
    for (Quantity.ComponentPart part : Quantity.ComponentPart.getOSDSet())
    {
      for (QuantityPart.Size size : QuantityPart.Size.values())
      {
        sql.append(getColumnName(part, size)).append("=0").append(",");
      }
    }

    // Set the actual values to zero or the planned values
    for (QuantityPart.Size size : QuantityPart.Size.values())
    {
      sql.append(getColumnName(Quantity.ComponentPart.Actual, size)).append("=");

      if (useDispatched)
        sql.append(getColumnName(Quantity.ComponentPart.Planned, size)).append(",");
      else
        sql.append("0").append(",");
    }

    // Remove the trailing comma
    sql.deleteCharAt(sql.length() - 1);

    // Specify the where clause
    if (identity.getDetailLevel().isStopLevelDetailAvailable())
    {
      // The stop filter is added first as the WHERE clause and the order filter is joined to it
      // with AND, so a detail level that offers both narrows the reset to one order at one stop.
      sql.append(" WHERE ").append(KEY_INTERNAL_STOP_ID).append("=?");
      sqlArguments.add(String.valueOf(identity.getInternalStopId()));
    }

    if (identity.getDetailLevel().isOrderLevelDetailAvailable())
    {
      sql.append(" AND ").append(KEY_ORDER_ID).append("=?");
      sqlArguments.add(identity.getOrderId());
    }

    _databaseConnection.execRaw(sql.toString(), sqlArguments.toArray(new String[0]));
  }

  /**
   * Adds the per-type rollups into one Quantity through combine. When the order has no line items
   * the map is empty, and a new empty Quantity is returned.
   */
  public Quantity retrieveRolledUpQuantityForOrder(IOrderIdentity identity)
  {
    // Retrieve the rolled up quantities from the database (one quantity per quantity type)
    Map<QuantityType, Quantity> quantities = retrieveRolledUpQuantitiesByTypeForOrder(identity);

    // Create a quantity object to receive the results
    Quantity quantity = new Quantity();

    // Combine the quantities of all types
    for (Quantity currentQuantity : quantities.values())
    {
      quantity.combine(currentQuantity, true);
    }

    return quantity;
  }

  /**
   * Builds SELECT QuantityType, then one SUM for each component part and size, aliased back to its
   * own column name so that getQuantity can read the totals under the usual names. It groups the
   * rows of one stop and order by QuantityType.
   */
  public Map<QuantityType, Quantity> retrieveRolledUpQuantitiesByTypeForOrder(IOrderIdentity identity)
  {
    Map<QuantityType, Quantity> result = new HashMap<>();

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ").append("QuantityType").append(",");

    // Build the SUM clause to aggregate the quantities
    for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
    {
      for (QuantityPart.Size size : QuantityPart.Size.values())
      {
        String columnName = getColumnName(part, size);
        sql.append(" SUM(").append(columnName).append(") as ").append(columnName).append(",");
      }
    }

    // Each primary part also selects its input quality and timestamp columns without summing them,
    // so getQuantity finds those columns in the aggregate row as well.
    for (Quantity.ComponentPart primaryPart : Quantity.ComponentPart.getPrimaryPartSet())
    {
      sql.append(primaryPart.name()).append("QuantityInputQuality").append(",");
      sql.append(primaryPart.name()).append("QuantityInputTimestamp").append(",");
    }

    // Remove the trailing comma
    sql.deleteCharAt(sql.length() - 1);

    // Specify the where clause and grouping
    sql.append(" FROM ").append(TABLE_NAME).append(" WHERE ")
        .append(KEY_INTERNAL_STOP_ID).append(" = ? AND ").append(KEY_ORDER_ID).append(" = ? GROUP BY ")
        .append("QuantityType");

    Cursor cursor = null;

    try
    {
      // Retrieve the aggregate values from the database
      cursor = _databaseConnection.rawQuery(sql.toString(), new String[] {String.valueOf(identity.getInternalStopId()), identity.getOrderId()});

      // Store the quantities (one for each quantity type) by type
      while (cursor.moveToNext())
      {
        Quantity quantity = getQuantity(cursor, false);
        // GROUP BY gives one row per QuantityType value; an order with no line items leaves the
        // map empty.
        result.put(quantity.getType(), quantity);
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }

    return result;
  }

  /**
   * Same aggregate query as the order rollup but filtered by stop alone, so the totals cover every
   * order at that stop.
   */
  public Map<QuantityType, Quantity> retrieveRolledUpQuantitiesByTypeForStop(IStopIdentity identity)
  {
    Map<QuantityType, Quantity> result = new HashMap<>();

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ").append("QuantityType").append(",");

    // Build the SUM clause to aggregate the quantities
    for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
    {
      for (QuantityPart.Size size : QuantityPart.Size.values())
      {
        String columnName = getColumnName(part, size);
        sql.append(" SUM(").append(columnName).append(") as ").append(columnName).append(",");
      }
    }

    for (Quantity.ComponentPart primaryPart : Quantity.ComponentPart.getPrimaryPartSet())
    {
      sql.append(primaryPart.name()).append("QuantityInputQuality").append(",");
      sql.append(primaryPart.name()).append("QuantityInputTimestamp").append(",");
    }

    // Remove the trailing comma
    sql.deleteCharAt(sql.length() - 1);

    // Specify the where clause and grouping
    sql.append(" FROM ").append(TABLE_NAME).append(" WHERE ")
        .append(KEY_INTERNAL_STOP_ID).append(" = ? GROUP BY ")
        .append("QuantityType");

    Cursor cursor = null;

    try
    {
      // Retrieve the aggregate values from the database
      cursor = _databaseConnection.rawQuery(sql.toString(), new String[] {String.valueOf(identity.getInternalStopId())});

      // Store the quantities (one for each quantity type) by type
      while (cursor.moveToNext())
      {
        Quantity quantity = getQuantity(cursor, false);
        result.put(quantity.getType(), quantity);
      }
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }

    return result;
  }

  /**
   * Duplicates each item of the current stop as a new row under the linked stop. Every other
   * column that getData reads, including source, quantities and user fields, is carried over, and
   * the current stop's rows are left unchanged.
   */
  public void copyLineItems(IStopIdentity currentStopIdentity, IStopIdentity linkedStopIdentity)
  {
    Cursor cursor = null;
    try
    {
      String findLinkedLineItemsWhereClause = String.format(Locale.US,
          "%s = ?",
          KEY_INTERNAL_STOP_ID);

      String[] whereArgs = new String[]{String.valueOf(currentStopIdentity.getInternalStopId())};

      cursor = _databaseConnection.query(TABLE_NAME, null, findLinkedLineItemsWhereClause, whereArgs, null, null, null);

      while(cursor.moveToNext())
      {
        LineItem lineItem = getData(cursor);
        // Only the stop id changes, so each copy keeps the order and line item id of its original
        // at the linked stop.
        lineItem.setInternalStopId(linkedStopIdentity.getInternalStopId());
        this.insert(lineItem);
      }
    }
    finally
    {
      if(cursor != null)
        cursor.close();
    }
  }

  /**
   * Overwrites all six user fields with the given values, nulls included, and sets IsModified so
   * that the item shows up in retrieveModifiedForStop. The row is chosen by the item's primary
   * key.
   */
  public void updateUserDefined(LineItem lineItem, UserDefined userDefined)
  {
    ContentValues values = new ContentValues();

    values.put(KEY_USER_FIELD_1, userDefined.getField1());
    values.put(KEY_USER_FIELD_2, userDefined.getField2());
    values.put(KEY_USER_FIELD_3, userDefined.getField3());
    values.put(KEY_USER_FIELD_4, userDefined.getField4());
    values.put(KEY_USER_FIELD_5, userDefined.getField5());
    values.put(KEY_USER_FIELD_6, userDefined.getField6());

    values.put(KEY_IS_MODIFIED, LINE_ITEM_IS_MODIFIED);

    this.update(lineItem.getKey(), values);
  }

  /**
   * Changes only the descriptor and the modified flag, on the row that has this item's key.
   */
  public void updateDescriptor(LineItem lineItem, String descriptor)
  {
    ContentValues values = new ContentValues();

    values.put(KEY_DESCRIPTOR, descriptor);

    values.put(KEY_IS_MODIFIED, LINE_ITEM_IS_MODIFIED);

    this.update(lineItem.getKey(), values);
  }

  /**
   * Deletes every item of the stop. Returns true when at least one row was removed, and false when
   * the stop had no items.
   */
  public boolean deleteByStopId(IStopIdentity stopIdentity)
  {
    String lineItemWhereClause = KEY_INTERNAL_STOP_ID + "=?";
    int deletedLineItems = _databaseConnection.delete(LineItemDataAccess.TABLE_NAME, lineItemWhereClause, new String[] { String.valueOf(stopIdentity.getInternalStopId()) });

    return deletedLineItems > 0;
  }

  /**
   * Joins each item with its stop and keeps all deliveries, plus pickups only when their stop has
   * an ActualDepart; results are sorted by line item id.
   */
  public List<LineItem> retrieveForInventory()
  {
    Cursor cursor = null;
    List<LineItem> list;

    try
    {
      String rawQuery = String.format(Locale.US,
          "SELECT %1$s.* FROM %1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s WHERE %1$s.%5$s = ? OR (%2$s.%6$s IS NOT NULL AND %1$s.%5$s = ?) ORDER BY %1$s.%7$s",
          LineItemDataAccess.TABLE_NAME,
          "Stop",
          LineItemDataAccess.KEY_INTERNAL_STOP_ID,
          "InternalStopId",
          "QuantityType",
          "ActualDepart",
          LineItemDataAccess.KEY_LINE_ITEM_ID);

      // The Delivery ordinal binds the first placeholder and the Pickup ordinal the second,
      // matching the order of the placeholders in the query.
      String[] typesToInclude = new String[]{String.valueOf(QuantityType.Delivery.ordinal()), String.valueOf(QuantityType.Pickup.ordinal())};

      cursor = _databaseConnection.rawQuery(rawQuery, typesToInclude);
      list = getAll(cursor);

    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }

    return list;
  }

  /**
   * Returns delivery and pickup items with a nonzero HazmatTypes value whose stop id also appears
   * in the Stop table through the inner join, sorted by line item id.
   */
  public List<LineItem> retrieveAllHazmatLineItems()
  {
    Cursor cursor = null;
    List<LineItem> list;
    try
    {
      String rawQuery = String.format(Locale.US,
          "SELECT %1$s.* FROM %1$s INNER JOIN %2$s ON %1$s.%3$s = %2$s.%4$s WHERE %1$s.%7$s != 0 AND (%1$s.%5$s = ? OR %1$s.%5$s = ?) ORDER BY %1$s.%6$s",
          LineItemDataAccess.TABLE_NAME,
          "Stop",
          LineItemDataAccess.KEY_INTERNAL_STOP_ID,
          "InternalStopId",
          "QuantityType",
          LineItemDataAccess.KEY_LINE_ITEM_ID,
          LineItemDataAccess.KEY_HAZMAT_TYPES);

      String[] typesToInclude = new String[]{String.valueOf(QuantityType.Delivery.ordinal()), String.valueOf(QuantityType.Pickup.ordinal())};

      cursor = _databaseConnection.rawQuery(rawQuery, typesToInclude);
      list = getAll(cursor);
    }
    catch(Exception ex)
    {
      // Any exception from building, running or reading the query is logged, and the caller gets
      // an empty list instead.
      _logger.error(String.format("Caught an exception when trying to retrieve all hazmat types of line items: %s", ex.getMessage()), ex);
      list = new ArrayList<>();
    }
    finally
    {
      if(cursor != null)
        cursor.close();
    }

    return list;
  }

  /**
   * Matches the source by its integer code, the same value getContentValues writes, so only items
   * stored with that source are returned.
   */
  public List<LineItem> retrieveBySourceForStop(IStopIdentity stopIdentity, QuantityItemSource source)
  {
    Cursor cursor = null;

    try
    {
      // Get the LineItems of the specified source for the specified InternalStopId
      cursor = _databaseConnection.query(
          TABLE_NAME,
          null,
          String.format(Locale.US, "%s=? AND %s=?", KEY_INTERNAL_STOP_ID, KEY_SOURCE),
          new String[]{ String.valueOf(stopIdentity.getInternalStopId()), String.valueOf(source.toInteger()) },
          null,
          null,
          null);

      // Store the line items
      return getAll(cursor);
    }
    finally
    {
      if (cursor != null)
        cursor.close();
    }
  }
}
