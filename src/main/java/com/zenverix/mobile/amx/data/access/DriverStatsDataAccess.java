/*
 * Computes summary figures for a driver's route by running aggregate SQLite queries over the Stop
 * and Route tables and, for quantities, joins of the ProductOrder or LineItem tables to Stop.
 * Every public method is independent: it builds one SQL statement, runs it through the shared
 * DatabaseConnection, reads the single result row and closes its statement or cursor in a finally
 * block, so calls may come in any order. A stop counts as completed once its ActualDepart is set,
 * and the stop, break and service-time queries also filter on the Type column. Quantity totals
 * come back as a QuantityPart with three size slots, filled from sums of the Actual quantity
 * columns at the chosen detail level.
 */
package com.zenverix.mobile.amx.data.access;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.StopType;

import java.util.Locale;

/**
 * This class is used for retrieving driver statistics.
 */
public class DriverStatsDataAccess {
    /**
     * Used as milliseconds, the same scale as System.currentTimeMillis in the other queries. An
     * arrival counts as late only when it is more than this many milliseconds after its planned
     * arrival.
     */
    private static final int LATE_ARRIVAL_TOLERANCE = 300000;//5 minutes

    /**
     * Every method runs its query through this one connection and never closes it, so the
     * connection is owned and closed by the caller.
     */
    private final DatabaseConnection _databaseConnection;

    public DriverStatsDataAccess(DatabaseConnection databaseConnection) {
        _databaseConnection = databaseConnection;
    }

    /**
     * Counts regular stops whose planned departure is at or before the current clock time, meaning
     * the stops that should be done by now. It can differ from getCompletedStopCount, which looks
     * at actual departures.
     */
    public long getPlannedCompletedStopCount(){
        SQLiteStatement statement = _databaseConnection.compileStatement(String.format(Locale.US,
                        "SELECT COUNT(*) FROM %1$s WHERE %2$s <= ? AND %3$s = ?",
                        "Stop",
                        "PlannedDepart",
                        "Type"));

        try {
            // The current time is taken once, when the call is made, and bound with the stop type
            // as text parameters. COUNT(*) always yields exactly one row, so longForQuery reads 0
            // rather than failing when nothing matches.
            return DatabaseUtils.longForQuery(statement, new String[]{String.valueOf(System.currentTimeMillis()), String.valueOf(StopType.Stop.toInteger())});
        } finally {
            // The compiled statement is closed even if the query throws, so repeated calls do not
            // leak statements.
            statement.close();
        }
    }

    /**
     * A regular stop counts as completed as soon as ActualDepart has any value. Breaks and other
     * stop types are excluded by the Type filter.
     */
    public long getCompletedStopCount(){
        SQLiteStatement statement = _databaseConnection.compileStatement(String.format(Locale.US,
                "SELECT COUNT(*) FROM %1$s WHERE %2$s IS NOT NULL AND %3$s = ?",
                "Stop",
                "ActualDepart",
                "Type"));
        try {
            return DatabaseUtils.longForQuery(statement, new String[]{String.valueOf(StopType.Stop.toInteger())});
        } finally {
            statement.close();
        }
    }

    /**
     * The complement of getCompletedStopCount for regular stops: any stop with no ActualDepart
     * counts as remaining, whatever its planned times.
     */
    public long getRemainingStopCount() {
        SQLiteStatement statement = _databaseConnection.compileStatement(String.format(Locale.US,
                "SELECT COUNT(*) FROM %1$s WHERE %2$s IS NULL AND %3$s = ?",
                "Stop",
                "ActualDepart",
                "Type"));

        try {
            return DatabaseUtils.longForQuery(statement, new String[]{String.valueOf(StopType.Stop.toInteger())});
        } finally {
            statement.close();
        }
    }

    /**
     * Counts finished breaks of both kinds, paid and unpaid, by matching either type code in one
     * OR clause.
     */
    public long getCompletedBreakCount(){
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{"COUNT(*)"},
                    String.format(Locale.US, "%1$s IS NOT NULL AND (%2$s = ? OR %2$s = ?)",
                            "ActualDepart",
                            "Type"),
                    new String[]{String.valueOf(StopType.UnpaidBreak.toInteger()), String.valueOf(StopType.PaidBreak.toInteger())},
                    null,
                    null,
                    null);
            // COUNT(*) returns one row even on an empty table, so the 0 branch is reached only if
            // the cursor returns no row.
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts paid and unpaid breaks that have no ActualDepart yet, matching either break type
     * code.
     */
    public long getRemainingBreakCount(){
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{"COUNT(*)"},
                    String.format(Locale.US, "%1$s IS NULL AND (%2$s = ? OR %2$s = ?)",
                            "ActualDepart",
                            "Type"),
                    new String[]{String.valueOf(StopType.UnpaidBreak.toInteger()), String.valueOf(StopType.PaidBreak.toInteger())},
                    null,
                    null,
                    null);
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Gives the milliseconds elapsed since a route's ActualStart, or 0 when no route row has
     * ActualStart set.
     */
    public long getTimeSinceRouteStart(){
        Cursor cursor = null;
        try {
            // The subtraction runs inside SQL, but the current time is formatted into the column
            // expression on the Java side. For example, with a current time of 5,000,000 and
            // ActualStart 3,200,000 the selected value is 1,800,000.
            cursor = _databaseConnection.query("Route",
                    new String[]{String.format(Locale.US, "%d - %s", System.currentTimeMillis(), "ActualStart")},
                    String.format(Locale.US, "%s IS NOT NULL",
                            "ActualStart"),
                    null,
                    null,
                    null,
                    null,
                    "1");
            // Only the first returned row is read, so if several routes have started, the result
            // comes from whichever row SQLite returns first.
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts stops whose actual arrival fell outside every time window they define.
     */
    public long getMissedTimeWindowsCount(){
        Cursor cursor = null;
        try {
            // BETWEEN includes both bounds, so arriving exactly at a window's open or close time
            // is not a miss. An arrival inside either window is not a miss. A window whose columns
            // are NULL is treated as not matched, and a stop with neither window open time set is
            // not counted. No stop type filter is applied here.
            cursor = _databaseConnection.query("Stop",
                    new String[]{"COUNT (*)"},
                    String.format(Locale.US,
                            "%1$s IS NOT NULL AND (%2$s IS NOT NULL OR %4$s IS NOT NULL) AND NOT (IFNULL(%1$s BETWEEN %2$s AND %3$s, 0) OR IFNULL(%1$s BETWEEN %4$s AND %5$s, 0))",
                            "ActualArrive",
                            "TimeWindow1OpenTime",
                            "TimeWindow1CloseTime",
                            "TimeWindow2OpenTime",
                            "TimeWindow2CloseTime"),
                    null,
                    null,
                    null,
                    null);
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Counts arrivals later than the planned arrival by more than the tolerance, across all stop
     * types, because no Type filter is applied.
     */
    public long getLateArrivalsCount() {
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{"COUNT(*)"},
                    String.format(Locale.US, "%1$s IS NOT NULL AND (%1$s - %2$s) > %3$d",
                            "ActualArrive",
                            "PlannedArrive",
                            LATE_ARRIVAL_TOLERANCE),
                    null,
                    null,
                    null,
                    null);
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds up the time spent on site, ActualDepart minus ActualArrive, over regular stops that
     * have both timestamps.
     */
    public long getActualServiceTime() {
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{String.format(Locale.US, "SUM (%s - %s)",
                            "ActualDepart",
                            "ActualArrive")},
                    String.format(Locale.US, "%s IS NOT NULL AND %s IS NOT NULL AND %s = ?",
                            "ActualArrive",
                            "ActualDepart",
                            "Type"),
                    new String[]{String.valueOf(StopType.Stop.toInteger())},
                    null,
                    null,
                    null);

            // SUM over no matching rows gives SQL NULL, yet SQLite still returns a row, so the
            // cursor moves and the value comes from getLong on a NULL field rather than from the 0
            // branch.
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Sums the planned on-site durations, but only for regular stops whose actual arrival and
     * departure are both recorded, so the total covers the stops already serviced.
     */
    public long getPlannedServiceTime() {
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{String.format(Locale.US, "SUM (%s - %s)",
                            "PlannedDepart",
                            "PlannedArrive")},
                    String.format(Locale.US, "%s IS NOT NULL AND %s IS NOT NULL AND %s IS NOT NULL AND %s IS NOT NULL AND %s = ?",
                            "ActualArrive",
                            "ActualDepart",
                            "PlannedArrive",
                            "PlannedDepart",
                            "Type"),
                    new String[]{String.valueOf(StopType.Stop.toInteger())},
                    null,
                    null,
                    null);

            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Totals PlannedDistance over every departed stop of any type, breaks included. Rows with a
     * NULL distance are ignored by SUM.
     */
    public double getPlannedDistance() {
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{String.format(Locale.US, "SUM(%s)",
                            "PlannedDistance")},
                    String.format(Locale.US, "%s IS NOT NULL",
                            "ActualDepart"),
                    null,
                    null,
                    null,
                    null);

            // getDouble is used because the column is summed as a fractional value; a NULL sum
            // from an empty set is read through getDouble as well.
            return cursor.moveToNext() ? cursor.getDouble(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Same row set as getPlannedDistance, departed stops of any type, but summing ActualDistance
     * so the two results can be compared directly.
     */
    public double getActualDistance() {
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{String.format(Locale.US, "SUM(%s)",
                            "ActualDistance")},
                    String.format(Locale.US, "%s IS NOT NULL",
                            "ActualDepart"),
                    null,
                    null,
                    null,
                    null);

            return cursor.moveToNext() ? cursor.getDouble(0) : 0;
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Routes to one of three delivery queries by detail level. Any other DetailLevel value throws
     * UnsupportedOperationException instead of returning an empty QuantityPart.
     */
    public QuantityPart getDeliveredQuantities(DetailLevel detailLevel) {
        switch (detailLevel) {
            case Stop:
                return getDeliveredStopQuantities();
            case Order:
                return getDeliveredOrderQuantities();
            case LineItem:
                return getDeliveredLineItemQuantities();
            default:
                throw new UnsupportedOperationException(detailLevel + " is not supported.");
        }
    }

    /**
     * Works like getDeliveredQuantities, but each branch filters on the Pickup quantity type.
     */
    public QuantityPart getPickedUpQuantities(DetailLevel detailLevel) {
        switch (detailLevel) {
            case Stop:
                return getPickedUpStopQuantities();
            case Order:
                return getPickedUpOrderQuantities();
            case LineItem:
                return getPickedUpLineItemQuantities();
            default:
                throw new UnsupportedOperationException(detailLevel + " is not supported.");
        }
    }

    /**
     * Returns ProjectedComplete minus PlannedComplete from the first Route row, in the timestamps'
     * own unit. A positive value means the route is projected to finish late. For example, a
     * projection 1,800,000 after plan gives 1,800,000.
     */
    public long getProjectedRouteCompleteDelta() {
        // The cursor is opened before the try block, so the finally clause covers it only after
        // the query has succeeded.
        Cursor cursor = _databaseConnection.query("Route",
                new String[]{
                        "ProjectedComplete",
                        "PlannedComplete"},
                null,
                null,
                null,
                null,
                null);
        try{
            // When no route row exists or ProjectedComplete is NULL, the method falls through to
            // return 0. Only the projected column is checked for NULL, not the planned one.
            if(cursor.moveToNext() && !cursor.isNull(0)) {
                final long projectedRouteCompleteTime = cursor.getLong(0);
                final long plannedRouteCompleteTime = cursor.getLong(1);

                return projectedRouteCompleteTime - plannedRouteCompleteTime;
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Sums the three Actual quantity sizes on departed stops whose QuantityType is Delivery.
     * Column names come from StopDataAccess so they match the Stop table's naming.
     */
    private QuantityPart getDeliveredStopQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One)),
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two)),
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three))
                    },
                    String.format(Locale.US, "%s = ? AND %s IS NOT NULL",
                            "QuantityType",
                            "ActualDepart"),
                    new String[]{String.valueOf(QuantityType.Delivery.toInteger())},
                    null,
                    null,
                    null);

            // The result stays a freshly constructed QuantityPart when no row comes back.
            // Otherwise each size is set from its own SUM column in the order One, Two, Three.
            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Identical to the delivered stop query except that the bound QuantityType is Pickup.
     */
    private QuantityPart getPickedUpStopQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;
        try {
            cursor = _databaseConnection.query("Stop",
                    new String[]{
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One)),
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two)),
                            String.format(Locale.US, "SUM(%s)", StopDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three))
                    },
                    String.format(Locale.US, "%s = ? AND %s IS NOT NULL",
                            "QuantityType",
                            "ActualDepart"),
                    new String[]{String.valueOf(QuantityType.Pickup.toInteger())},
                    null,
                    null,
                    null);

            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Totals order-level delivered quantities. Each ProductOrder row is joined to its Stop through
     * InternalStopId, so only orders whose stop has departed are summed.
     */
    private QuantityPart getDeliveredOrderQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;
        try {
            // Placeholders 1 and 2 are the order and stop tables, 3 to 5 are the three quantity
            // columns, 6 and 7 are the join keys, 8 is the order's QuantityType and 9 is the
            // stop's ActualDepart. Because the join is INNER, orders with no matching stop row
            // drop out.
            String query = String.format(Locale.US, "SELECT SUM(%1$s.%3$s), SUM(%1$s.%4$s), SUM(%1$s.%5$s) FROM %1$s INNER JOIN %2$s ON %1$s.%6$s = %2$s.%7$s WHERE %1$s.%8$s = ? AND %2$s.%9$s IS NOT NULL",
                    "ProductOrder",
                    "Stop",
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One),
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two),
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three),
                    "InternalStopId",
                    "InternalStopId",
                    "QuantityType",
                    "ActualDepart");

            // The QuantityType filter applies to the order row, not the stop, so a departed stop
            // can contribute its delivery orders while its pickup orders are excluded.
            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(QuantityType.Delivery.toInteger())});

            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same join and columns as getDeliveredOrderQuantities, with Pickup bound as the order's
     * QuantityType.
     */
    private QuantityPart getPickedUpOrderQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;
        try {
            String query = String.format(Locale.US, "SELECT SUM(%1$s.%3$s), SUM(%1$s.%4$s), SUM(%1$s.%5$s) FROM %1$s INNER JOIN %2$s ON %1$s.%6$s = %2$s.%7$s WHERE %1$s.%8$s = ? AND %2$s.%9$s IS NOT NULL",
                    "ProductOrder",
                    "Stop",
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One),
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two),
                    OrderDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three),
                    "InternalStopId",
                    "InternalStopId",
                    "QuantityType",
                    "ActualDepart");

            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(QuantityType.Pickup.toInteger())});

            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Totals line-item delivered quantities. Each LineItem row is joined straight to Stop through
     * its own InternalStopId, without going through ProductOrder.
     */
    private QuantityPart getDeliveredLineItemQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;

        try {
            // Quantity column names come from LineItemDataAccess, and the QuantityType filter is
            // checked on the LineItem row, so each line item is counted by its own type.
            String query = String.format(Locale.US, "SELECT SUM(%1$s.%3$s), SUM(%1$s.%4$s), SUM(%1$s.%5$s) FROM %1$s INNER JOIN %2$s ON %1$s.%6$s = %2$s.%7$s WHERE %1$s.%8$s = ? AND %2$s.%9$s IS NOT NULL",
                    "LineItem",
                    "Stop",
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One),
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two),
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three),
                    "InternalStopId",
                    "InternalStopId",
                    "QuantityType",
                    "ActualDepart");

            // Only Delivery is bound here. The stop-side ActualDepart check keeps line items on
            // stops that have not departed out of the total.
            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(QuantityType.Delivery.toInteger())});

            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Mirrors getDeliveredLineItemQuantities but binds Pickup, giving picked-up totals at
     * line-item level.
     */
    private QuantityPart getPickedUpLineItemQuantities() {
        final QuantityPart result = new QuantityPart();
        Cursor cursor = null;
        try {
            String query = String.format(Locale.US, "SELECT SUM(%1$s.%3$s), SUM(%1$s.%4$s), SUM(%1$s.%5$s) FROM %1$s INNER JOIN %2$s ON %1$s.%6$s = %2$s.%7$s WHERE %1$s.%8$s = ? AND %2$s.%9$s IS NOT NULL",
                    "LineItem",
                    "Stop",
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.One),
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Two),
                    LineItemDataAccess.getColumnName(Quantity.ComponentPart.Actual, QuantityPart.Size.Three),
                    "InternalStopId",
                    "InternalStopId",
                    "QuantityType",
                    "ActualDepart");

            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(QuantityType.Pickup.toInteger())});

            // The three sums are read by position, so the order of the SELECT list must stay One,
            // Two, Three to match these set calls.
            if(cursor.moveToNext()) {
                result.set(QuantityPart.Size.One, cursor.getDouble(0));
                result.set(QuantityPart.Size.Two, cursor.getDouble(1));
                result.set(QuantityPart.Size.Three, cursor.getDouble(2));
            }
        } finally {
            if(cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

}
