/*
 * Stores the consignees recorded for a service location in the ConsigneeHistory table. Each
 * location identity is kept as three columns: region, type and id. getData rebuilds a
 * ServiceLocationIdentity from those columns. The retrieve and delete methods match all three
 * columns with bound arguments, and retrieval reads every matching row through getAll and closes
 * the cursor in a finally block.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.ConsigneeHistory;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;

import java.util.List;
import java.util.Locale;

/**
 * Class that manages ConsigneeHistory information in the application database.
 */
public class ConsigneeHistoryDataAccess extends DatabaseDataAccess<ConsigneeHistory> {

    public static final String TABLE_NAME = "ConsigneeHistory";
    public static final String KEY_LocationRegionId = "LocationRegionId";
    public static final String KEY_LocationType = "LocationType";
    public static final String KEY_LocationId = "LocationId";
    public static final String KEY_Consignee = "Consignee";

    public ConsigneeHistoryDataAccess(DatabaseConnection connection) {
        super(connection, TABLE_NAME);
    }

    @Override
    protected ContentValues prepareForInsert(ConsigneeHistory data) {
        ContentValues values = new ContentValues();
        // The identity is split across three columns, and lookups must match all three to find the
        // same location.
        values.put(KEY_LocationRegionId, data.getLocationIdentity().getRegion());
        values.put(KEY_LocationType, data.getLocationIdentity().getType());
        values.put(KEY_LocationId, data.getLocationIdentity().getId());
        values.put(KEY_Consignee, data.getConsignee());

        return values;
    }

    @Override
    protected ConsigneeHistory getData(Cursor cursor) {
        // Unlike the other mappers here, this one does not read the KEY_ID column, so the returned
        // entity's key is not set from the row.
        ConsigneeHistory data = new ConsigneeHistory();

        ServiceLocationIdentity locationIdentity = new ServiceLocationIdentity();
        locationIdentity.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationId)));
        locationIdentity.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationRegionId)));
        locationIdentity.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationType)));
        data.setLocationIdentity(locationIdentity);

        data.setConsignee(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Consignee)));

        return data;
    }

    public List<ConsigneeHistory> retrieveAllForServiceLocation(ServiceLocationIdentity serviceLocation) {
        Cursor cursor = null;

        // The placeholders are filled from selectionArgs in the same order: region, then type,
        // then id. Reordering one list without the other would compare against the wrong columns.
        String selection = String.format(Locale.US, "%s=? AND %s=? AND %s=?",
                KEY_LocationRegionId, KEY_LocationType, KEY_LocationId);
        String[] selectionArgs = new String[]{
                serviceLocation.getRegion(),
                serviceLocation.getType(),
                serviceLocation.getId()};

        try {
            // All columns are selected with no ordering, so rows come back in whatever order the
            // database returns them.
            cursor = _databaseConnection.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

            return getAll(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Uses the same three-column match as retrieveAllForServiceLocation and removes every
     * consignee row for the location. No rows are removed when nothing matches.
     */
    public void deleteAllForServiceLocation(ServiceLocationIdentity serviceLocation) {
        String selection = String.format(Locale.US, "%s=? AND %s=? AND %s=?",
                KEY_LocationRegionId, KEY_LocationType, KEY_LocationId);
        String[] selectionArgs = new String[]{
                serviceLocation.getRegion(),
                serviceLocation.getType(),
                serviceLocation.getId()};

        _databaseConnection.delete(TABLE_NAME, selection, selectionArgs);
    }
}
