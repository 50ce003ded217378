/*
 * Maps CopilotEquipmentType entities to rows of their own table and back. Constructing the access
 * object runs a CREATE TABLE IF NOT EXISTS, so the table exists before any inherited insert or
 * query uses it, and later constructions leave an existing table and its rows untouched.
 * prepareForInsert turns an entity into column values for the base class's insert path, and
 * getData rebuilds an entity from the current cursor row. Both use the same column-name constants,
 * so renaming a column means changing the schema and both methods together.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.DatabaseDataAccess;
import com.zenverix.mobile.base.entities.CopilotEquipmentType;

public class CopilotEquipmentTypeDataAccess extends DatabaseDataAccess<CopilotEquipmentType> {

    /**
     * Public so other code can refer to the table and its columns by these names instead of
     * repeating literal strings.
     */
    public static final String TABLE_NAME = "CopilotEquipmentType";

    public static final String KEY_Equipment_Type_Key                  = "EquipmentTypeKey";
    public static final String KEY_VehicleType                         = "VehicleType";
    public static final String Key_RoutingType                         = "RoutingType";
    public static final String Key_FavorStateAndNationalNetwork        = "FavorStateAndNationalNetwork";
    public static final String Key_TollRoadUsage                       = "TollRoadUsage";
    public static final String Key_AvoidFerries                        = "AvoidFerries";
    public static final String Key_AllowInternationalBorders           = "AllowInternationalBorders";
    public static final String Key_DisplayRoadRestrictionOnMap         = "DisplayRoadRestrictionOnMap";
    public static final String Key_ElevationDiscouragedAboveInFeet     = "ElevationDiscouragedAboveInFeet";
    public static final String Key_GovernorSpeedLimitInMph             = "GovernorSpeedLimitInMph";
    public static final String Key_HazmatType                          = "HazmatType";

    /**
     * Initializes a new instance of the <see cref="CopilotEquipmentTypeDataAccess"/> class.
     *
     * @param databaseConnection the database connection
     */
    public CopilotEquipmentTypeDataAccess(DatabaseConnection databaseConnection) {
        super(databaseConnection, TABLE_NAME);

        // Runs on every construction; the IF NOT EXISTS clause makes every run after the first do
        // nothing.
        createTableIfNotExists();
    }

    private void createTableIfNotExists() {
        // Every column is NOT NULL, so an entity whose string getters return null cannot be
        // stored. The UNIQUE constraint allows at most one row per EquipmentTypeKey, so inserting
        // a second entity with the same key violates it, and the outcome depends on how the base
        // insert reports the error. Names are wrapped in square brackets as quoted identifiers.
        String createSQL = "CREATE TABLE IF NOT EXISTS [" + TABLE_NAME + "] (\n" +
                "  [_id] INTEGER PRIMARY KEY AUTOINCREMENT\n" +
                ", [" + KEY_Equipment_Type_Key + "] INTEGER NOT NULL\n" +
                ", [" + KEY_VehicleType + "] TEXT NOT NULL\n" +
                ", [" + Key_RoutingType + "] TEXT NOT NULL\n" +
                ", [" + Key_FavorStateAndNationalNetwork + "] bit NOT NULL\n" +
                ", [" + Key_TollRoadUsage + "] TEXT NOT NULL\n" +
                ", [" + Key_AvoidFerries + "] bit NOT NULL\n" +
                ", [" + Key_AllowInternationalBorders + "] bit NOT NULL\n" +
                ", [" + Key_DisplayRoadRestrictionOnMap + "] TEXT NOT NULL\n" +
                ", [" + Key_ElevationDiscouragedAboveInFeet + "] double NOT NULL\n" +
                ", [" + Key_GovernorSpeedLimitInMph + "] double NOT NULL\n" +
                ", [" + Key_HazmatType + "] TEXT NOT NULL\n" +
                ", " + "  UNIQUE ([" + KEY_Equipment_Type_Key + "])" + "\n" +
                ");";

        // An empty argument array is passed because the statement has no placeholders.
        _databaseConnection.execRaw(createSQL, new String[]{});
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.data.access.DatabaseDataAccess#prepareForInsert(com.zenverix.mobile.base.data.DataEntity)
     */
    @Override
    public ContentValues prepareForInsert(CopilotEquipmentType entity) {
        // The _id column is not put here, so the database assigns it through AUTOINCREMENT, and
        // the entity's own key is only filled in by getData. Booleans go through putBoolean so
        // that their stored form matches what getBoolean reads back in getData.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_Equipment_Type_Key, entity.getEquipmentTypeKey());
        initialValues.put(KEY_VehicleType, entity.getVehicleType());
        initialValues.put(Key_RoutingType, entity.getRoutingType());
        putBoolean(initialValues, Key_FavorStateAndNationalNetwork, entity.isFavorStateAndNationalNetwork());
        initialValues.put(Key_TollRoadUsage, entity.getTollRoadUsage());
        putBoolean(initialValues, Key_AvoidFerries, entity.isAvoidFerries());
        putBoolean(initialValues, Key_AllowInternationalBorders, entity.isAllowInternationalBorders());
        initialValues.put(Key_DisplayRoadRestrictionOnMap, entity.getDisplayRoadRestrictionOnMap());
        initialValues.put(Key_ElevationDiscouragedAboveInFeet, entity.getElevationDiscouragedAboveInFeet());
        initialValues.put(Key_GovernorSpeedLimitInMph, entity.getGovernorSpeedLimitInMph());
        initialValues.put(Key_HazmatType, entity.getHazmatType());

        return initialValues;
    }

    /* (non-Javadoc)
     * @see com.zenverix.mobile.base.data.access.DatabaseDataAccess#getData(android.database.Cursor)
     */
    @Override
    public CopilotEquipmentType getData(Cursor data) {
        CopilotEquipmentType entity = new CopilotEquipmentType();
        // Each column is looked up by name with getColumnIndexOrThrow, so the cursor may list
        // columns in any order but must include all of them. A missing column throws
        // IllegalArgumentException rather than reading the wrong value.
        entity.getKey().setValue(data.getLong(data.getColumnIndexOrThrow(KEY_ID)));
        entity.setEquipmentTypeKey(data.getLong(data.getColumnIndexOrThrow(KEY_Equipment_Type_Key)));
        entity.setVehicleType(data.getString(data.getColumnIndexOrThrow(KEY_VehicleType)));
        entity.setRoutingType(data.getString(data.getColumnIndexOrThrow(Key_RoutingType)));
        entity.setFavorStateAndNationalNetwork(getBoolean(data, Key_FavorStateAndNationalNetwork));
        entity.setTollRoadUsage(data.getString(data.getColumnIndexOrThrow(Key_TollRoadUsage)));
        entity.setAvoidFerries(getBoolean(data, Key_AvoidFerries));
        entity.setAllowInternationalBorders(getBoolean(data, Key_AllowInternationalBorders));
        entity.setDisplayRoadRestrictionOnMap(data.getString(data.getColumnIndexOrThrow(Key_DisplayRoadRestrictionOnMap)));
        entity.setElevationDiscouragedAboveInFeet(data.getDouble(data.getColumnIndexOrThrow(Key_ElevationDiscouragedAboveInFeet)));
        entity.setGovernorSpeedLimitInMph(data.getDouble(data.getColumnIndexOrThrow(Key_GovernorSpeedLimitInMph)));
        entity.setHazmatType(data.getString(data.getColumnIndexOrThrow(Key_HazmatType)));

        return entity;
    }
}
