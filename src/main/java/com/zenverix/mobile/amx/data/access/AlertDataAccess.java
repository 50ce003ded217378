/*
 * Converts Alert entities to and from rows of the Alert table and runs the queries that find
 * alerts for a stop or by trigger proximity. prepareForInsert and getData form the row mapping
 * that the base class uses for inserts and for getAll. Each query method builds a where clause
 * from the stop's internal id and proximity ordinals, reads every matching row through getAll, and
 * closes the cursor in a finally block. acknowledgeAlerts writes the acknowledged flag that
 * getProximityAlertsForStop can filter on when allowAcknowledged is false.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AlertDataAccess extends DatabaseDataAccess<Alert> {

    public static final String TABLE_NAME = "Alert";
    public static final String KEY_InternalStopId = "InternalStopId";
    public static final String KEY_Text = "Text";
    public static final String KEY_Proximity = "TriggerProximity";
    public static final String KEY_Acknowledged = "IsAcknowledged";

    public AlertDataAccess(DatabaseConnection connection) {
        super(connection, TABLE_NAME);
    }

    @Override
    protected ContentValues prepareForInsert(Alert data) {
        ContentValues values = new ContentValues();
        values.put(KEY_InternalStopId, data.getInternalStopId());
        values.put(KEY_Text, data.getText());
        // The proximity is stored as its enum ordinal, so adding or reordering TriggerProximity
        // constants changes the meaning of rows already stored.
        values.put(KEY_Proximity, data.getTriggerProximity().ordinal());
        putBoolean(values, KEY_Acknowledged, data.isAcknowledged());

        return values;
    }

    @Override
    protected Alert getData(Cursor cursor) {
        Alert data = new Alert();
        data.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ID))));
        data.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalStopId)));
        data.setText(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Text)));
        // Turns the stored ordinal back into an enum value through fromInteger, which mirrors the
        // ordinal written by prepareForInsert.
        data.setTriggerProximity(Alert.TriggerProximity.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Proximity))));
        data.setIsAcknowledged(getBoolean(cursor, KEY_Acknowledged));
        return data;
    }

    public List<Alert> getAlertsFor(IStopIdentity stopIdentity) {
        List<Alert> alerts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The stop id is concatenated straight into the SQL rather than bound as an argument,
            // so the clause matches on its numeric value.
            String whereClause = KEY_InternalStopId + " = " + stopIdentity.getInternalStopId();
            cursor = _databaseConnection.query(_table, null, whereClause, null, null, null, null);
            return getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Alert> getProximityAlerts() {
        List<Alert> alerts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The positional indexes reuse the column name for both comparisons, giving a clause
            // of the form TriggerProximity = a OR TriggerProximity = b, built from the Approaching
            // and Arriving ordinals.
            String whereClause = String.format(Locale.US, "%1$s = %2$s OR %1$s = %3$s",
                    KEY_Proximity,
                    Alert.TriggerProximity.Approaching.ordinal(),
                    Alert.TriggerProximity.Arriving.ordinal());
            cursor = _databaseConnection.query(_table, null, whereClause, null, null, null, null);
            return getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<Alert> getProximityAlertsForStop(IStopIdentity stopIdentity, Alert.TriggerProximity proximity, boolean allowAcknowledged) {
        final List<Alert> alerts = new ArrayList<>();

        Cursor cursor = null;
        try {
            String whereClause;
            // The comparison is less-than-or-equal on the ordinal, so a proximity with ordinal 2
            // also matches stored ordinals 0 and 1, not only 2.
            if (allowAcknowledged) {
                whereClause = String.format(Locale.US, "%s <= %s AND %s = %s",
                        KEY_Proximity, proximity.ordinal(),
                        KEY_InternalStopId, stopIdentity.getInternalStopId());
            } else {
                // The extra condition compares the acknowledged column with 0 and keeps only rows
                // not yet acknowledged.
                whereClause = String.format(Locale.US, "%s <= %s AND %s = %s AND %s = 0",
                        KEY_Proximity, proximity.ordinal(),
                        KEY_InternalStopId, stopIdentity.getInternalStopId(),
                        KEY_Acknowledged);
            }
            cursor = _databaseConnection.query(_table, null, whereClause, null, null, null, null);
            return getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Marks as acknowledged every alert for the stop whose stored ordinal is at or below the given
     * proximity's ordinal. This is the same range that getProximityAlertsForStop reads.
     */
    public void acknowledgeAlerts(IStopIdentity stop, Alert.TriggerProximity proximity) {
        ContentValues values = new ContentValues();
        values.put(KEY_Acknowledged, true);
        String whereClause = String.format(Locale.US, "%s <= %s AND %s = %s",
                KEY_Proximity, proximity.ordinal(),
                KEY_InternalStopId, stop.getInternalStopId());
        // The return value of update is not used, so a call that matches no rows passes silently.
        _databaseConnection.update(TABLE_NAME, values, whereClause, null);
    }
}
