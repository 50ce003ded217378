/*
 * Maps Stop entities to and from rows of the "Stop" SQLite table, and provides the queries and
 * targeted column updates used while a route is run. getData reads one cursor row into a Stop with
 * its nested ServiceLocation, date-time sets, time windows and quantity columns. prepareForInsert
 * does the reverse from the same column constants, and the inherited insert, update and getAll
 * helpers drive both. Most queries filter on InternalRouteId, Type, IsCanceled and whether
 * ActualArrive or ActualDepart is null, and sort by ActualSequence. That makes ActualSequence the
 * shared ordering state that addStop, updateAsCancelled, updateAsUnCancelled and
 * updateSequenceForInternalStopId rewrite. Every method that opens a cursor closes it in a finally
 * block.
 */
package com.zenverix.mobile.amx.data.access;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.data.access.QuantityDatabaseDataAccess;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.IStopIdentity;
import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItem;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.entities.Signature;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.UserDefined;
import com.zenverix.mobile.base.messaging.entities.StopWithOrdersWithLineItemsHash;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.Polygon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Binds the generic quantity-aware base to Stop. The quantity columns (QuantityType and one column
 * per component part and size) are read and written through the base's getQuantity, putQuantity
 * and getColumnName, and are named here only as string literals.
 */
public class StopDataAccess extends QuantityDatabaseDataAccess<Stop>
{
    /**
     * Passed to the base constructor, so the inherited _table field holds the same name; queries
     * below use either form.
     */
    public static final String TABLE_NAME = "Stop";

    /**
     * Column names shared by getData, prepareForInsert and the hand-built SQL below; each value
     * must match the table schema, because changing one silently retargets every query that uses
     * it.
     */
    public static final String KEY_Consignee = "Consignee";
    public static final String KEY_IsConsigneeHelperCaptured = "IsConsigneeHelperCaptured";
    public static final String KEY_IsSignatureRequired = "IsSignatureRequired";
    public static final String KEY_IsConsigneeRequired = "IsConsigneeRequired";
    public static final String KEY_PlannedArrive = "PlannedArrive";
    public static final String KEY_ProjectedArrive = "ProjectedArrive";
    public static final String KEY_ActualArrive = "ActualArrive";
    public static final String KEY_InternalRouteId = "InternalRouteId";
    public static final String KEY_InternalStopId = "InternalStopId";
    public static final String KEY_WaitInternalStopId = "WaitInternalStopId";
    public static final String KEY_ChainedInternalStopId = "ChainedInternalStopId";
    public static final String KEY_Type = "Type";
    public static final String KEY_PlannedSequence = "PlannedSequence";
    public static final String KEY_ActualSequence = "ActualSequence";
    public static final String KEY_PlannedDistance = "PlannedDistance";
    /**
     * Only updateActualDistance writes this column; neither getData nor prepareForInsert reads or
     * writes it, so a loaded Stop never carries the stored actual distance.
     */
    public static final String KEY_ActualDistance = "ActualDistance";
    public static final String KEY_PlannedServiceStart = "PlannedServiceStart";
    public static final String KEY_ActualServiceStart = "ActualServiceStart";
    public static final String KEY_PlannedDepart = "PlannedDepart";
    public static final String KEY_ActualDepart = "ActualDepart";
    public static final String KEY_PlannedServiceEnd = "PlannedServiceEnd";
    public static final String KEY_ActualServiceEnd = "ActualServiceEnd";
    public static final String KEY_ArrivalQuality = "ArrivalQuality";
    public static final String KEY_ServiceStartQuality = "ServiceStartQuality";
    public static final String KEY_DepartureQuality = "DepartureQuality";
    public static final String KEY_ServiceEndQuality = "ServiceEndQuality";
    public static final String KEY_SignatureId = "SignatureId";
    /**
     * Both hashes are read as int in getData and retrieveStopHashData and written back unchanged
     * by prepareForInsert.
     */
    public static final String KEY_ServerStopHash = "ServerStopHash";
    public static final String KEY_ServerDetailsHash = "ServerDetailsHash";
    public static final String KEY_SOURCE = "Source";
    public static final String KEY_Instructions = "Instructions";

    public static final String KEY_IsMidStopBreak = "IsMidStopBreak";

    public static final String KEY_Has_Contactless_Signature = "HasContactlessSignature";

    public static final String KEY_IsCanceled = "IsCanceled";
    public static final String KEY_CancelCode = "CancelCode";
    public static final String KEY_CancelTime = "CancelTime";
    public static final String KEY_IsGeocoded = "IsGeocoded";
    public static final String KEY_IsUndeliverable = "IsUndeliverable";
    public static final String KEY_UndeliverableCode = "UndeliverableCode";
    public static final String KEY_StopReasonCode = "StopReasonCode";
    public static final String KEY_IsRedelivered = "IsRedelivered";
    public static final String KEY_OriginalInternalStopId = "OriginalInternalStopId";
    public static final String KEY_IsUnplanned = "IsUnplanned";
    /**
     * The constant name differs from its value "GroupStopKey"; some queries below use the literal
     * "GroupStopKey", so both must stay in step. Queries treat -1 in this column as "not in a
     * group".
     */
    public static final String KEY_GroupStopPkey = "GroupStopKey";
    public static final String KEY_AddedByDriver = "AddedByDriver";

    public static final String KEY_IsSuspended = "IsSuspended";
    public static final String KEY_Hide_Signature_Task = "HideSignatureTask";

    //region UserDefined
    public static final String KEY_UserField1 = "UserField1";
    public static final String KEY_UserField2 = "UserField2";
    public static final String KEY_UserField3 = "UserField3";
    public static final String KEY_UserField4 = "UserField4";
    public static final String KEY_UserField5 = "UserField5";
    public static final String KEY_UserField6 = "UserField6";
    //endregion

    public static final String KEY_TimeWindow1OpenTime = "TimeWindow1OpenTime";
    public static final String KEY_TimeWindow1CloseTime = "TimeWindow1CloseTime";
    public static final String KEY_TimeWindow2OpenTime = "TimeWindow2OpenTime";
    public static final String KEY_TimeWindow2CloseTime = "TimeWindow2CloseTime";
    public static final String KEY_OpenTime = "OpenTime";
    public static final String KEY_CloseTime = "CloseTime";

    //region Location information
    public static final String KEY_LocationRegionId = "LocationRegionId";
    public static final String KEY_LocationId = "LocationId";
    public static final String KEY_LocationType = "LocationType";
    public static final String KEY_Description = "Description";
    public static final String KEY_AddressLine1 = "AddressLine1";
    public static final String KEY_AddressLine2 = "AddressLine2";
    public static final String KEY_Region1 = "Region1";
    public static final String KEY_Region2 = "Region2";
    public static final String KEY_Region3 = "Region3";
    public static final String KEY_PostalCode = "PostalCode";
    public static final String KEY_Country = "Country";
    /**
     * Coordinates are stored and read back as integers (getInt here, getLatitude/getLongitude on
     * write), so the Coordinate values pass through without conversion.
     */
    public static final String KEY_Latitude = "Latitude";
    public static final String KEY_Longitude = "Longitude";
    public static final String KEY_PhoneNumber = "PhoneNumber";
    public static final String KEY_AlternatePhoneNumber = "AlternatePhoneNumber";
    public static final String KEY_ContactName = "ContactName";
    public static final String KEY_AlternateContactName = "AlternateContactName";
    public static final String KEY_LocationUrl = "LocationUrl";

    public static final String KEY_LocationUserField1 = "LocationUserField1";
    public static final String KEY_LocationUserField2 = "LocationUserField2";
    public static final String KEY_LocationUserField3 = "LocationUserField3";
    public static final String KEY_LocationUserField4 = "LocationUserField4";
    public static final String KEY_LocationUserField5 = "LocationUserField5";
    public static final String KEY_LocationUserField6 = "LocationUserField6";

    public static final String KEY_DeliveryRadius = "DeliveryRadius";
    public static final String KEY_ServiceArea = "ServiceArea";
    public static final String KEY_LastOrderDate = "LastOrderDate";

    /**
     * Entry coordinates are written only when the location has an entry point, and applied on read
     * only when the rebuilt Coordinate reports hasValue.
     */
    public static final String KEY_Entry_Latitude = "EntryLatitude";
    public static final String KEY_Entry_Longitude = "EntryLongitude";

    //endregion

    public StopDataAccess(DatabaseConnection databaseConnection)
    {
        // Supplying TABLE_NAME here is what makes _table and TABLE_NAME interchangeable in the
        // methods below.
        super(databaseConnection, TABLE_NAME);
    }

    /**
     * Builds a full Stop from the cursor's current row without moving the cursor; callers position
     * it first (moveToFirst, moveToNext or the base's getAll).
     */
    @Override
    public Stop getData(Cursor cursor)
    {
        Stop stop = new Stop();
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so this
        // method needs a cursor over all columns (a null projection or SELECT *); the narrow
        // projections in retrieveStopSequence or retrieveStopHashData cannot be passed here.
        stop.setKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID))));
        // InternalRouteId is loaded as the stop's server route key; prepareForInsert writes it
        // back from getServerRouteKey().getValue().
        stop.setServerRouteKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalRouteId))));
        stop.setInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_InternalStopId)));
        stop.setWaitInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_WaitInternalStopId)));
        stop.setChainedInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_ChainedInternalStopId)));
        // The stored integer is mapped through StopType.fromInteger, the inverse of the toInteger
        // call in prepareForInsert.
        stop.setType(StopType.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Type))));
        stop.setPlannedSequence(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_PlannedSequence)));
        stop.setActualSequence(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ActualSequence)));

        //region Complete the location side of stop
        ServiceLocation serviceLocation = new ServiceLocation();
        serviceLocation.setRegion(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationRegionId)));
        serviceLocation.setId(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationId)));
        serviceLocation.setType(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationType)));

        serviceLocation.getAddress().setLine1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AddressLine1)));
        serviceLocation.getAddress().setLine2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AddressLine2)));
        serviceLocation.getAddress().setRegion1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region1)));
        serviceLocation.getAddress().setRegion2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region2)));
        serviceLocation.getAddress().setRegion3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Region3)));
        serviceLocation.getAddress().setPostalCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PostalCode)));
        serviceLocation.getAddress().setCountry(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Country)));

        serviceLocation.getCoordinate().setLatitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Latitude)));
        serviceLocation.getCoordinate().setLongitude(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Longitude)));

        // Phone numbers are stored as strings from PhoneNumber.toString and rebuilt here through
        // the String constructor.
        serviceLocation.setPhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_PhoneNumber))));
        serviceLocation.setAlternatePhoneNumber(new PhoneNumber(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AlternatePhoneNumber))));
        serviceLocation.setContactName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ContactName)));
        serviceLocation.setAlternateContactName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_AlternateContactName)));
        serviceLocation.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUrl)));

        serviceLocation.setName(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Description)));

        serviceLocation.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField1)));
        serviceLocation.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField2)));
        serviceLocation.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField3)));
        serviceLocation.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField4)));
        serviceLocation.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField5)));
        serviceLocation.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_LocationUserField6)));

        serviceLocation.setDeliveryRadius(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_DeliveryRadius)));
        // The service area is held as text and parsed with Polygon.fromString, mirroring
        // Polygon.toString in prepareForInsert.
        serviceLocation.setServiceArea(Polygon.fromString(cursor.getString(cursor.getColumnIndexOrThrow(KEY_ServiceArea))));
        serviceLocation.setLastOrderDate(getDate(cursor, KEY_LastOrderDate));

        // The entry point is rebuilt from two integer columns and set only if the Coordinate has a
        // value; otherwise the location keeps whatever entry point its constructor gives it.
        int entryLatitude = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Entry_Latitude));
        int entryLongitude = cursor.getInt(cursor.getColumnIndexOrThrow(KEY_Entry_Longitude));
        Coordinate entryCoordinate = new Coordinate(entryLatitude, entryLongitude);

        if (entryCoordinate.hasValue())
            serviceLocation.setEntryPoint(entryCoordinate);

        stop.setLocation(serviceLocation);
        //endregion

        stop.setConsignee(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Consignee)));

        // The signature key is set in place on the Stop's existing key object rather than
        // replaced; updateSignature stores -1 when a signature is cleared.
        stop.getSignatureKey().setValue(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_SignatureId)));
        stop.setServerStopHash(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ServerStopHash)));
        stop.setServerDetailsHash(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_ServerDetailsHash)));
        stop.setSource(QuantityItemSource.fromInteger(cursor.getInt(cursor.getColumnIndexOrThrow(KEY_SOURCE))));

        //region Cancelation Info
        stop.setIsMidStopBreak(getBoolean(cursor, KEY_IsMidStopBreak));
        stop.setHasContactlessSignature(getBoolean(cursor, KEY_Has_Contactless_Signature));
        // The single-argument isCanceled overload acts as a setter here; prepareForInsert reads
        // the flag with the no-argument form.
        stop.isCanceled(getBoolean(cursor, KEY_IsCanceled));
        stop.setCancelCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_CancelCode)));
        stop.setCancelTime(getDate(cursor, KEY_CancelTime));
        //endregion

        //region Undeliverable
        stop.isGeocoded(getBoolean(cursor, KEY_IsGeocoded));
        stop.isUndeliverable(getBoolean(cursor, KEY_IsUndeliverable));
        stop.setUndeliverableCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UndeliverableCode)));
        stop.setStopReasonCode(cursor.getString(cursor.getColumnIndexOrThrow(KEY_StopReasonCode)));
        stop.isRedelivered(getBoolean(cursor, KEY_IsRedelivered));
        stop.setOriginalInternalStopId(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_OriginalInternalStopId)));
        //endregion

        stop.setUnplanned(getBoolean(cursor, KEY_IsUnplanned));
        stop.setGroupStopKey(new PrimaryKey(cursor.getLong(cursor.getColumnIndexOrThrow(KEY_GroupStopPkey))));
        stop.setAddedByDriver(getBoolean(cursor, KEY_AddedByDriver));

        //region Details
        stop.isSignatureRequired(getBoolean(cursor, KEY_IsSignatureRequired));
        stop.isConsigneeRequired(getBoolean(cursor, KEY_IsConsigneeRequired));
        stop.setSuspended(getBoolean(cursor, KEY_IsSuspended));
        stop.setConsigneeHelperCaptured(getBoolean(cursor, KEY_IsConsigneeHelperCaptured));
        stop.setHideSignatureTask(getBoolean(cursor, KEY_Hide_Signature_Task));
        //endregion

        //region Time windows
        stop.setArrive(getDateTimeSet(cursor, KEY_PlannedArrive, KEY_ProjectedArrive, KEY_ActualArrive, KEY_ArrivalQuality));
        stop.setServiceStart(getDateTimeSet(cursor, KEY_PlannedServiceStart, KEY_ActualServiceStart, KEY_ServiceStartQuality));
        stop.setDepart(getDateTimeSet(cursor, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality));
        stop.setServiceEnd(getDateTimeSet(cursor, KEY_PlannedServiceEnd, KEY_ActualServiceEnd, KEY_ServiceEndQuality));

        // Opening hours and the two delivery windows each come from an open/close column pair via
        // the base's getTimeWindow.
        stop.setHours(getTimeWindow(cursor, KEY_OpenTime, KEY_CloseTime));
        stop.setWindow1(getTimeWindow(cursor, KEY_TimeWindow1OpenTime, KEY_TimeWindow1CloseTime));
        stop.setWindow2(getTimeWindow(cursor, KEY_TimeWindow2OpenTime, KEY_TimeWindow2CloseTime));
        //endregion

        stop.getUserDefined().setField1(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField1)));
        stop.getUserDefined().setField2(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField2)));
        stop.getUserDefined().setField3(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField3)));
        stop.getUserDefined().setField4(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField4)));
        stop.getUserDefined().setField5(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField5)));
        stop.getUserDefined().setField6(cursor.getString(cursor.getColumnIndexOrThrow(KEY_UserField6)));

        // Only planned distance is loaded; see KEY_ActualDistance.
        stop.setPlannedDistance(cursor.getDouble(cursor.getColumnIndexOrThrow(KEY_PlannedDistance)));
        stop.setInstructions(cursor.getString(cursor.getColumnIndexOrThrow(KEY_Instructions)));

        // Quantity columns are read with the flag true, as putQuantity writes them in
        // prepareForInsert; retrieveManifestQuantity passes false for its aggregated cursor.
        stop.setQuantity(getQuantity(cursor, true));

        return stop;
    }

    /**
     * Produces the column values for a full insert. BaseColumns._ID is not put; getData later
     * reads it back as the stop key. getLocation, its address, coordinate, phone numbers and
     * user-defined fields must all be non-null, since each is dereferenced below.
     */
    @Override
    public ContentValues prepareForInsert(Stop stop)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_InternalRouteId, stop.getServerRouteKey().getValue());
        values.put(KEY_InternalStopId, stop.getInternalStopId());
        values.put(KEY_WaitInternalStopId, stop.getWaitInternalStopId());
        values.put(KEY_ChainedInternalStopId, stop.getChainedInternalStopId());
        // Type and Source are stored as the integers from their toInteger methods; getData maps
        // them back with fromInteger.
        values.put(KEY_Type, stop.getType().toInteger());
        values.put(KEY_PlannedSequence, stop.getPlannedSequence());
        values.put(KEY_ActualSequence, stop.getActualSequence());

        values.put(KEY_Instructions, stop.getInstructions());

        values.put(KEY_Consignee, stop.getConsignee());
        values.put(KEY_Consignee, stop.getConsignee());

        values.put(KEY_SignatureId, stop.getSignatureKey().getValue());

        values.put(KEY_PlannedDistance, stop.getPlannedDistance());
        values.put(KEY_ServerStopHash, stop.getServerStopHash());
        values.put(KEY_ServerDetailsHash, stop.getServerDetailsHash());
        values.put(KEY_SOURCE, stop.getSource().toInteger());

        // Booleans go into ContentValues as Boolean, and the queries below compare them as 0 or 1
        // (for example IsCanceled = 0), so they rely on SQLite storing them as integers.
        values.put(KEY_IsMidStopBreak, stop.isMidStopBreak());
        values.put(KEY_Has_Contactless_Signature, stop.hasContactlessSignature());

        //region Time windows
        putDateTimeSet(values, KEY_PlannedArrive, KEY_ProjectedArrive, KEY_ActualArrive, KEY_ArrivalQuality,
                stop.getArrive());

        putDateTimeSet(values, KEY_PlannedServiceStart, KEY_ActualServiceStart, KEY_ServiceStartQuality,
                stop.getServiceStart());

        putDateTimeSet(values, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality,
                stop.getDepart());

        putDateTimeSet(values, KEY_PlannedServiceEnd, KEY_ActualServiceEnd, KEY_ServiceEndQuality,
                stop.getServiceEnd());

        // Order here does not matter because ContentValues is keyed by column name.
        putTimeWindow(values, KEY_TimeWindow1OpenTime, KEY_TimeWindow1CloseTime, stop.getWindow1());
        putTimeWindow(values, KEY_TimeWindow2OpenTime, KEY_TimeWindow2CloseTime, stop.getWindow2());
        putTimeWindow(values, KEY_OpenTime, KEY_CloseTime, stop.getHours());
        //endregion

        //region Cancelation info
        values.put(KEY_IsCanceled, stop.isCanceled());
        values.put(KEY_CancelCode, stop.getCancelCode());
        // putDate is the base's helper, matched by getDate in getData for CancelTime and
        // LastOrderDate.
        putDate(values, KEY_CancelTime, stop.getCancelTime());
        //endregion

        //region Undeliverable
        values.put(KEY_IsGeocoded, stop.isGeocoded());
        values.put(KEY_IsUndeliverable, stop.isUndeliverable());
        values.put(KEY_UndeliverableCode, stop.getUndeliverableCode());
        values.put(KEY_StopReasonCode, stop.getStopReasonCode());
        values.put(KEY_IsRedelivered, stop.isRedelivered());
        values.put(KEY_OriginalInternalStopId, stop.getOriginalInternalStopId());
        //endregion

        values.put(KEY_IsUnplanned, stop.isUnplanned());
        // getGroupStopKey must be non-null; -1 marks a stop outside any group in later queries.
        values.put(KEY_GroupStopPkey, stop.getGroupStopKey().getValue());

        // isAddedByDriver returns a nullable Boolean; when it is null the column is left out of
        // the insert, so the table decides its value.
        if (stop.isAddedByDriver() != null)
            values.put(KEY_AddedByDriver, stop.isAddedByDriver());

        //region Details
        values.put(KEY_IsSignatureRequired, stop.isSignatureRequired());
        values.put(KEY_IsConsigneeRequired, stop.isConsigneeRequired());
        values.put(KEY_IsSuspended, stop.isSuspended());
        values.put(KEY_IsConsigneeHelperCaptured, stop.isConsigneeHelperCaptured());
        values.put(KEY_Hide_Signature_Task, stop.shouldHideSignatureTask());
        //endregion

        values.put(KEY_UserField1, stop.getUserDefined().getField1());
        values.put(KEY_UserField2, stop.getUserDefined().getField2());
        values.put(KEY_UserField3, stop.getUserDefined().getField3());
        values.put(KEY_UserField4, stop.getUserDefined().getField4());
        values.put(KEY_UserField5, stop.getUserDefined().getField5());
        values.put(KEY_UserField6, stop.getUserDefined().getField6());

        //region Location Object
        ServiceLocation location = stop.getLocation();

        values.put(KEY_LocationRegionId, location.getRegion());
        values.put(KEY_LocationId, location.getId());
        values.put(KEY_Description, location.getName());
        values.put(KEY_LocationType, location.getType());

        values.put(KEY_AddressLine1, location.getAddress().getLine1());
        values.put(KEY_AddressLine2, location.getAddress().getLine2());
        values.put(KEY_Region1, location.getAddress().getRegion1());
        values.put(KEY_Region2, location.getAddress().getRegion2());
        values.put(KEY_Region3, location.getAddress().getRegion3());
        values.put(KEY_PostalCode, location.getAddress().getPostalCode());
        values.put(KEY_Country, location.getAddress().getCountry());

        values.put(KEY_Latitude, location.getCoordinate().getLatitude());
        values.put(KEY_Longitude, location.getCoordinate().getLongitude());

        // toString is called on both phone numbers, so they must be non-null PhoneNumber objects,
        // even when empty.
        values.put(KEY_PhoneNumber, location.getPhoneNumber().toString());
        values.put(KEY_AlternatePhoneNumber, location.getAlternatePhoneNumber().toString());
        values.put(KEY_ContactName, location.getContactName());
        values.put(KEY_AlternateContactName, location.getAlternateContactName());
        values.put(KEY_LocationUrl, location.getUrl());

        values.put(KEY_DeliveryRadius, location.getDeliveryRadius());
        // Stored as text so getData can rebuild it with Polygon.fromString.
        values.put(KEY_ServiceArea, Polygon.toString(location.getServiceArea()));

        values.put(KEY_LocationUserField1, location.getUserDefined().getField1());
        values.put(KEY_LocationUserField2, location.getUserDefined().getField2());
        values.put(KEY_LocationUserField3, location.getUserDefined().getField3());
        values.put(KEY_LocationUserField4, location.getUserDefined().getField4());
        values.put(KEY_LocationUserField5, location.getUserDefined().getField5());
        values.put(KEY_LocationUserField6, location.getUserDefined().getField6());

        putDate(values, KEY_LastOrderDate, location.getLastOrderDate());

        // Without an entry point the two entry columns are omitted, and getData's hasValue check
        // then skips setting one.
        if (location.getEntryPoint() != null)
        {
            values.put(KEY_Entry_Latitude, location.getEntryPoint().getLatitude());
            values.put(KEY_Entry_Longitude, location.getEntryPoint().getLongitude());
        }
        //endregion

        putQuantity(values, stop.getQuantity(), true);

        return values;
    }

    /**
     * Returns every row in the table across all routes, including canceled rows and those of type
     * Unknown, sorted by ActualSequence.
     */
    @Override
    public List<Stop> retrieveAll()
    {
        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(_table, null, null, null, null, null, KEY_ActualSequence);

            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns a route's stops of any type but Unknown, sorted by ActualSequence, optionally
     * dropping pickup stops and optionally keeping only stops listed in UnpairedOrders. For
     * routeId 7 with both flags set the clause becomes "InternalRouteId = 7 AND Type != <Unknown
     * value> AND QuantityType <> ? AND InternalStopId IN (SELECT InternalStopId FROM
     * UnpairedOrders)", with the Pickup ordinal bound to the one placeholder.
     */
    public List<Stop> retrieveForScanning(boolean includeUnpairedOrders, boolean ignorePickupStops, long routeId)
    {
        String where = String.format(Locale.US,"%s = %d AND %s != %d",
                KEY_InternalRouteId, routeId,
                KEY_Type, StopType.Unknown.toInteger());

        String[] args = null;

        // QuantityType is compared with the enum's ordinal, so reordering QuantityType's constants
        // would change which stored rows match.
        if (ignorePickupStops) {
            where += String.format(Locale.US," AND %s <> ?", "QuantityType");
            args = new String[]{String.valueOf(QuantityType.Pickup.ordinal())};
        }

        // The IN clause is wrapped around the existing text and adds no placeholder, so args still
        // lines up with the single "?" from the pickup filter.
        if (includeUnpairedOrders) {
            where = String.format(Locale.US, "%s AND %s IN (SELECT %s FROM %s)",
                    where,
                    KEY_InternalStopId,
                    "InternalStopId",
                    "UnpairedOrders");
        }

        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    where, args,
                    null, null, KEY_ActualSequence);

            return getAll(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Matches on InternalStopId, not the row key, so every row carrying that internal stop id
     * receives the consignee and helper flag.
     */
    public void updateConsignee(long internalStopId, String consignee, boolean isConsigneeHelperCaptured)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_Consignee, consignee);
        values.put(KEY_IsConsigneeHelperCaptured, isConsigneeHelperCaptured);

        _databaseConnection.update(TABLE_NAME, values,
                String.format(Locale.US,"%s = ?", KEY_InternalStopId), new String[] { String.valueOf(internalStopId) } );
    }

    /**
     * Inserts a stop at its own ActualSequence after shifting every row at or above that position
     * up by one. With sequences 1, 2, 3 and a new stop at 2, the old rows become 1, 3, 4 and the
     * new row takes 2. The shift runs before insert so the new row is not moved itself; the UPDATE
     * has no route filter, so rows of every route at or above that number move.
     */
    public Stop addStop(Route route, Stop stop)
    {
        // %<s reuses the previous format argument, so KEY_ActualSequence fills all three column
        // slots while the sequence value is bound as a parameter.
        _databaseConnection.execRaw(
                String.format(
                        Locale.US,
                        "UPDATE %s SET %s = %<s + 1 WHERE %<s >= ?",
                        TABLE_NAME,
                        KEY_ActualSequence),
                new Object[] { stop.getActualSequence() });

        // An internal stop id of -1 means none has been assigned; RouteDataAccess then supplies
        // one for the route before the row is written.
        if (stop.getInternalStopId() == -1)
        {
            RouteDataAccess routeDataAccess = new RouteDataAccess(_databaseConnection);

            stop.setInternalStopId(
                    routeDataAccess.readInternalStopIdForNewStopOnRoute(route));
        }

        insert(stop);

        return stop;
    }

    /**
     * Returns the first row whose WaitInternalStopId matches, or null when none does.
     */
    public Stop retrieveByWaitInternalStopId(long waitInternalStopId)
    {
        Cursor cursor = null;
        Stop stop = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    String.format(Locale.US, "%s = ?", KEY_WaitInternalStopId), new String[] {String.valueOf(waitInternalStopId)},
                    null, null, null);

            if (cursor.moveToNext())
            {
                stop = getData(cursor);
            }

        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stop;
    }



    /**
     * Writes only WaitInternalStopId, matching the row by its primary key rather than its internal
     * stop id.
     */
    public void updateWaitInternalStopId(Stop stop, long waitInternalStopId)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_WaitInternalStopId, waitInternalStopId);

        update(stop.getKey(), values);
    }

    /**
     * Marks the stop canceled, then closes its gap in the order: with sequences 1, 2, 3, 4 and
     * stop 2 canceled, rows 3 and 4 become 2 and 3. The canceled row keeps its old number and is
     * excluded from the shift by the strict greater-than, so it then shares a value with the row
     * that moved down. updateAsUnCancelled later gives it a fresh position at the end.
     */
    public void updateAsCancelled(Stop stop)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_IsCanceled, true);
        values.put(KEY_CancelCode, stop.getCancelCode());
        putDate(values, KEY_CancelTime, stop.getCancelTime());

        // The shift uses the in-memory stop's ActualSequence, so the caller's Stop must carry the
        // sequence that is stored.
        update(stop.getKey(), values);

        _databaseConnection.execRaw(
                String.format(
                        Locale.US,
                        "UPDATE %s SET %s = %<s - 1 WHERE %<s > ?",
                        TABLE_NAME,
                        KEY_ActualSequence),
                new Object[] { stop.getActualSequence() });
    }

    /**
     * Restores a canceled stop and moves it after the route's last non-canceled stop. The next
     * sequence is read before IsCanceled is cleared, so the stop's own row is not counted: if
     * non-canceled stops on its route reach 5, it gets 6, or 1 when none remain.
     */
    public void updateAsUnCancelled(Stop stop)
    {
        int nextAvailableSequence = retrieveLastAvailableSequence(stop.getServerRouteKey().getValue());

        ContentValues values = new ContentValues();

        values.put(KEY_IsCanceled, false);
        // The cancel code is reset to an empty string while CancelTime is set to SQL NULL.
        values.put(KEY_CancelCode, "");
        values.put(KEY_ActualSequence, nextAvailableSequence);
        values.putNull(KEY_CancelTime);

        update(stop.getKey(), values);
    }

    /**
     * Sets only the suspended flag; nothing in this class clears it.
     */
    public void updateAsSuspended(Stop stop)
    {
        ContentValues values = new ContentValues();

        putBoolean(values, KEY_IsSuspended, true);

        update(stop.getKey(), values);
    }

    /**
     * Rewrites the planned, projected, actual and quality arrival columns from the given set,
     * located by row key.
     */
    public void updateArrive(Stop stop, DateTimeSet arrive)
    {
        ContentValues values = new ContentValues();

        putDateTimeSet(values, KEY_PlannedArrive, KEY_ProjectedArrive, KEY_ActualArrive, KEY_ArrivalQuality, arrive);

        update(stop.getKey(), values);
    }

    /**
     * Writes only ProjectedArrive, matching by InternalStopId, so every row with that internal id
     * is updated.
     */
    public void updateProjections(long internalStopId, Date projection)
    {
        ContentValues values = new ContentValues();

        putDate(values, KEY_ProjectedArrive, projection);

        _databaseConnection.update(TABLE_NAME, values,
                String.format(Locale.US,"%s = ?", KEY_InternalStopId), new String[]
                        {
                                String.valueOf(internalStopId)
                        });
    }

    /**
     * With null where-clause and arguments the update applies to every row in the table, across
     * all routes.
     */
    public void clearAllProjections()
    {
        ContentValues values = new ContentValues();

        values.putNull(KEY_ProjectedArrive);

        _databaseConnection.update(TABLE_NAME, values, null, null);
    }

    /**
     * Like updateArrive but for the three service-start columns, which have no projected value.
     */
    public void updateServiceStart(Stop stop, DateTimeSet serviceStart)
    {
        ContentValues values = new ContentValues();

        putDateTimeSet(values, KEY_PlannedServiceStart, KEY_ActualServiceStart, KEY_ServiceStartQuality, serviceStart);

        update(stop.getKey(), values);
    }

    /**
     * Rewrites the planned, actual and quality service-end columns for the stop's row.
     */
    public void updateServiceEnd(Stop stop, DateTimeSet serviceEnd)
    {
        ContentValues values = new ContentValues();

        putDateTimeSet(values, KEY_PlannedServiceEnd, KEY_ActualServiceEnd, KEY_ServiceEndQuality, serviceEnd);

        update(stop.getKey(), values);
    }

    /**
     * Rewrites the planned, actual and quality departure columns for the stop's row.
     */
    public void updateDepart(Stop stop, DateTimeSet depart)
    {
        ContentValues values = new ContentValues();

        putDateTimeSet(values, KEY_PlannedDepart, KEY_ActualDepart, KEY_DepartureQuality, depart);

        update(stop.getKey(), values);
    }

    /**
     * The only writer of ActualDistance; see the field comment.
     */
    public void updateActualDistance(Stop stop, double actualDistance)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_ActualDistance, actualDistance);

        update(stop.getKey(), values);
    }

    /**
     * Returns the route's lowest-sequence stop that is not canceled, not of type Unknown and not
     * yet departed (departed true) or not yet arrived (departed false); null when none qualifies.
     */
    public Stop retrieveNextStop(boolean departed, long routeId)
    {
        String query;
        Cursor cursor = null;
        Stop nextStop = null;
        // The departed flag only picks which actual-time column must still be NULL.
        String nullWhereClause = departed ? KEY_ActualDepart : KEY_ActualArrive;

        try
        {
            // The route id and the Unknown type value are formatted into the SQL as integers, so
            // no bound arguments are needed.
            query = String.format(Locale.US,"SELECT * FROM %s WHERE %s IS NULL AND %s = 0 AND %s = %d AND %s != %d ORDER BY %s LIMIT 1",
                    TABLE_NAME, nullWhereClause, KEY_IsCanceled, KEY_InternalRouteId, routeId, KEY_Type, StopType.Unknown.toInteger(), KEY_ActualSequence);

            cursor = _databaseConnection.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                nextStop = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return nextStop;
    }

    /**
     * Returns the departed stop with the highest ActualSequence, of any type but Unknown, or null.
     * The query has no route or cancel filter, so it considers every route's rows.
     */
    public Stop retrievePreviousStop()
    {
        String query;
        Cursor cursor = null;
        Stop previousStop = null;

        try
        {
            query = String.format(Locale.US,"SELECT * FROM %s WHERE %s IS NOT NULL AND %s != %d ORDER BY %s DESC LIMIT 1", TABLE_NAME, KEY_ActualDepart, KEY_Type, StopType.Unknown.toInteger(), KEY_ActualSequence);

            cursor = _databaseConnection.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                previousStop = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return previousStop;
    }

    /**
     * Returns not-yet-departed or not-yet-arrived stops that are not canceled and not Unknown,
     * sorted by ActualSequence. With departed false, grouped stops are also left out. For departed
     * false and routeId 4 the clause is "ActualArrive IS NULL AND IsCanceled = 0 AND Type !=
     * <Unknown value> AND GroupStopKey = -1 AND InternalRouteId = 4".
     */
    public List<Stop> retrieveRemainingStops(boolean departed, long routeId)
    {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try
        {
            String nullColumn = departed ? KEY_ActualDepart : KEY_ActualArrive;

            whereClause
                    .append(nullColumn)
                    .append(" IS NULL AND ")
                    .append(KEY_IsCanceled)
                    .append(" = 0 AND ")
                    .append(KEY_Type)
                    .append(" != ")
                    .append(StopType.Unknown.toInteger());

            // When looking for stops not yet arrived, stops belonging to a group are excluded.
            if (!departed)
                whereClause
                        .append(" AND ")
                        .append("GroupStopKey")
                        .append(" = -1");

            // A routeId of 0 drops the route filter, so stops from every route are returned.
            if (routeId != 0)
                whereClause
                        .append(" AND ")
                        .append(KEY_InternalRouteId)
                        .append(" = " + routeId);

            cursor = _databaseConnection.query(_table, null, whereClause.toString(), null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }

        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Returns every departed stop not of type Unknown across all routes; canceled stops are kept
     * if they have an ActualDepart.
     */
    public List<Stop> retrieveCompletedStops()
    {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();

        try
        {
            String where = String.format(Locale.US,"%s IS NOT NULL AND %s != %d",KEY_ActualDepart,KEY_Type,StopType.Unknown.toInteger());

            cursor = _databaseConnection.query(_table, null, where, null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }
        finally
        {

            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Returns canceled stops from every route in sequence order.
     */
    public List<Stop> retrieveCanceledStops()
    {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();

        try
        {
            cursor = _databaseConnection.query(_table, null, KEY_IsCanceled + " = 1", null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }

        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Returns the first row with the internal stop id, or null when none matches.
     */
    public Stop retrieveByInternalStopId(long internalStopId)
    {
        Cursor cursor = null;
        Stop stop = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    String.format(Locale.US,"%s = ?", KEY_InternalStopId), new String[] { String.valueOf(internalStopId) },
                    null, null, null);

            if (cursor.moveToFirst())
            {
                stop = getData(cursor);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stop;
    }

    /**
     * The ids are joined into the SQL text rather than bound, so [4, 9] yields "InternalStopId in
     * (4,9)". Rows come back in the database's order, since no sort column is given, not in the
     * order of the list.
     */
    public List<Stop> retrieveByInternalStopId(List<Long> internalStopIds)
    {
        Cursor cursor = null;
        List<Stop> stops;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME, null,
                    String.format(Locale.US,"%s in (%s)",KEY_InternalStopId, TextUtils.join(",", internalStopIds)), null,
                    null, null, null);

            stops = getAll(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Stores a geocoded coordinate on every stop row whose LocationType and LocationId match the
     * location, and marks those rows geocoded; the location's type and id are bound as the two
     * arguments.
     */
    void updateCoordinate(ServiceLocation location, Coordinate coordinate)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_Latitude, coordinate.getLatitude());
        values.put(KEY_Longitude, coordinate.getLongitude());

        values.put(KEY_IsGeocoded, true);

        _databaseConnection.update(TABLE_NAME, values,
                String.format(Locale.US,"%s = ? AND %s = ?",
                        KEY_LocationType,
                        KEY_LocationId),
                new String[]
                        {
                                location.getType(),
                                location.getId()
                        });
    }

    /**
     * Returns one past the highest ActualSequence on the route among stops that have arrived or
     * belong to a group. With arrived stops at 1 and 2 and a grouped stop at 4, it returns 5. MAX
     * over no rows gives NULL, and the isNull check then keeps the default of 1.
     */
    public int retrieveNextAvailableSequence(long routeId)
    {
        Cursor cursor = null;
        int nextAvailableSequence = 1;

        try
        {
            String query = String.format(Locale.US,
                    "SELECT MAX(%s) + 1 FROM %s WHERE (%s IS NOT NULL OR %s <> ?) AND %s = ?",
                    KEY_ActualSequence, TABLE_NAME, KEY_ActualArrive, KEY_GroupStopPkey, KEY_InternalRouteId);
            
            // The first placeholder is bound to -1, the "no group" value, so "GroupStopKey <> ?"
            // selects grouped stops.
            cursor = _databaseConnection.rawQuery(query, new String[]{String.valueOf(-1), String.valueOf(routeId)});

            if (cursor.moveToFirst() && !cursor.isNull(0))
                nextAvailableSequence = cursor.getInt(0);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return nextAvailableSequence;
    }

    /**
     * Returns one past the highest ActualSequence among the route's non-canceled stops, or 1 when
     * there are none; updateAsUnCancelled uses it to place a restored stop last.
     */
    public int retrieveLastAvailableSequence(long routeId)
    {
        Cursor cursor = null;
        int lastAvailableSequence = 1;

        try
        {
            String query = String.format(Locale.US,
                    "SELECT MAX(%s) + 1 FROM %s WHERE %s = 0 AND %s = %d",
                    KEY_ActualSequence, TABLE_NAME, KEY_IsCanceled, KEY_InternalRouteId, routeId);

            cursor = _databaseConnection.rawQuery(query, null);

            if (cursor.moveToFirst() && !cursor.isNull(0))
            {
                lastAvailableSequence = cursor.getInt(0);
            }

        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return lastAvailableSequence;
    }

    /**
     * Sets one stop's sequence without moving any other row, so the caller keeps the route's order
     * consistent.
     */
    public void updateSequenceForInternalStopId(long internalStopId, int newSequence)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ActualSequence, newSequence);

        _databaseConnection.update(TABLE_NAME, values,
                String.format(Locale.US,"%s = ?",
                        KEY_InternalStopId),
                new String[]
                        {
                                String.valueOf(internalStopId)
                        });
    }

    /**
     * Returns internal stop ids in ActualSequence order. With departed true every row of the route
     * is listed; with departed false only those not yet arrived, not canceled and not grouped.
     * With includeStartDepot, a stop's WaitInternalStopId (when not -1) is placed just before it:
     * rows (10, wait -1) and (11, wait 50) give [10, 50, 11].
     */
    public List<Long> retrieveStopSequence(boolean departed, boolean includeStartDepot, long routeId)
    {
        Cursor cursor = null;
        List<Long> stopIds = new ArrayList<>();

        String whereClause =
                String.format(Locale.US,
                        "%s = %d",
                        KEY_InternalRouteId, routeId);

        if (!departed)
        {
            whereClause =
                    String.format(Locale.US,
                            "%s AND %s IS NULL AND %s = 0 AND %s = %d",
                            whereClause,
                            KEY_ActualArrive,
                            KEY_IsCanceled,
                            KEY_GroupStopPkey, -1);
        }

        try
        {
            // The projection has just these two columns, so they are read by position 0 and 1 in
            // the loop.
            cursor = _databaseConnection.query(TABLE_NAME, new String[] { KEY_InternalStopId, KEY_WaitInternalStopId},
                    whereClause,
                    null,
                    null, null, KEY_ActualSequence);

            while (cursor.moveToNext())
            {
                long internalStopId = cursor.getLong(0);
                long waitInternalStopId = cursor.getLong(1);

                if (includeStartDepot && waitInternalStopId != -1)
                    stopIds.add(waitInternalStopId);

                stopIds.add(internalStopId);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stopIds;
    }

    /**
     * Counts the non-canceled stops of type Stop whose ActualSequence is at or below that of row
     * s1, where s1 is a Stop-type row whose InternalStopId equals the bound parameter, here filled
     * from routeId. With such stops at sequences 1, 2 and 4 and s1 at 4, the count is 3; with no
     * matching s1 the aggregate yields 0.
     */
    public int retrieveStopNumber(long routeId)
    {
        // Positional specifiers let one argument fill several slots: %2$s is the table for both
        // aliases, %3$s the sequence column and %5$d the Stop type value. The square brackets
        // quote the aliases in SQLite.
        String stopNumberQuery = String.format(Locale.ENGLISH,
                "select count(s2.%1$s) from %2$s [s1] " +
                        "left join %2$s [s2] on s2.%3$s <= s1.%3$s " +
                            "and s2.%4$s = %5$d and s2.%6$s = 0 " +
                        "where s1.%4$s = %5$d and s1.%1$s = ?",
                KEY_InternalStopId, TABLE_NAME, KEY_ActualSequence, KEY_Type, StopType.Stop.toInteger(), KEY_IsCanceled);

        int stopNumber = 0;
        Cursor cursor = null;

        try
        {
            cursor = _databaseConnection.rawQuery(stopNumberQuery, new String[] {String.valueOf(routeId)} );
            if (cursor.moveToFirst())
            {
                stopNumber = cursor.getInt(0);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stopNumber;
    }

    /**
     * Only stop-level quantity items are accepted; any other detail level throws
     * IllegalArgumentException before anything is written.
     */
    public void updateQuantity(QuantityItem quantifiable)
    {
        if (quantifiable.getDetailLevel() != DetailLevel.Stop)
            throw new IllegalArgumentException("The provided detail level (" + quantifiable.getDetailLevel() + ") is not supported");

        updateQuantity(quantifiable, quantifiable.getQuantity());
    }

    /**
     * Wraps the stop in a QuantityItem so the base class's updateQuantity can write the given
     * quantity to its row.
     */
    public void updateQuantity(Stop stop, Quantity quantity)
    {
        updateQuantity(new QuantityItem(stop), quantity);
    }

    /**
     * Sets the undeliverable flag and copies the redelivery flag and code from the stop; no method
     * here clears the flag.
     */
    public void updateStopAsUndeliverable(Stop stop)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_IsUndeliverable, 1);
        values.put(KEY_IsRedelivered, stop.isRedelivered());
        values.put(KEY_UndeliverableCode, stop.getUndeliverableCode());

        update(stop.getKey(), values);
    }

    /**
     * Overwrites all six stop user fields from the given object, nulls included.
     */
    public void updateUserDefined(Stop stop, UserDefined userDefined)
    {
        ContentValues values = new ContentValues();

        values.put(KEY_UserField1, userDefined.getField1());
        values.put(KEY_UserField2, userDefined.getField2());
        values.put(KEY_UserField3, userDefined.getField3());
        values.put(KEY_UserField4, userDefined.getField4());
        values.put(KEY_UserField5, userDefined.getField5());
        values.put(KEY_UserField6, userDefined.getField6());

        update(stop.getKey(), values);
    }

    /**
     * Sums every quantity column per QuantityType for one route and merges the per-type rows into
     * one Quantity. Each SUM is aliased back to its plain column name so getQuantity can find it
     * by name. For routeId 3 with both flags the clause is "InternalRouteId = 3 AND IsCanceled=0
     * AND QuantityType!=<Pickup ordinal>".
     */
    public Quantity retrieveManifestQuantity(boolean activeStopsOnly, boolean excludePickups, long routeId)
    {
        Quantity manifest = new Quantity();

        ArrayList<String> elements = new ArrayList<>();
        elements.add("QuantityType");

        for (Quantity.ComponentPart part : Quantity.ComponentPart.values())
            for (QuantityPart.Size size : QuantityPart.Size.values())
                elements.add("SUM(" + getColumnName(part, size) + ") AS " + getColumnName(part, size) );

        // Input-quality and timestamp columns of the primary parts are selected without
        // aggregation; in a grouped SQLite query such bare columns take their values from one row
        // of each group.
        for (Quantity.ComponentPart part : Quantity.ComponentPart.getPrimaryPartSet())
        {
            elements.add(part.name() + "QuantityInputQuality");
            elements.add(part.name() + "QuantityInputTimestamp");
        }

        String where = String.format(Locale.US, "%s%s%s",
                KEY_InternalRouteId + " = " + routeId,
                activeStopsOnly ? " AND " + KEY_IsCanceled + "=0" : "",
                excludePickups ? " AND " + "QuantityType" + "!=" + QuantityType.Pickup.ordinal(): ""
                );

        // Grouped by QuantityType, so the cursor holds one row per quantity type present. The
        // query runs before the try block, so if it throws there is no cursor to close.
        Cursor cursor = _databaseConnection.query(TABLE_NAME, elements.toArray(new String[elements.size()]), where, null, "QuantityType", null, null);

        try
        {
            while (cursor.moveToNext())
                manifest.combine(getQuantity(cursor, false), true);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return manifest;
    }

    /**
     * Builds one UPDATE with no WHERE clause, so every row in the table is reset. Every OSD-set
     * part is zeroed for each size, and for each size the Actual column is set to the matching
     * Planned column when includePlanned is true, or to 0 otherwise.
     */
    public void resetQuantities(boolean includePlanned)
    {
        ArrayList<String> arguments = new ArrayList<>();

        StringBuilder query = new StringBuilder("UPDATE ");
        query.append(TABLE_NAME);
        query.append(" SET ");

        for (Quantity.ComponentPart part : Quantity.ComponentPart.getOSDSet())
        {
            for (QuantityPart.Size size : QuantityPart.Size.values())
            {
                query.append(getColumnName(part, size) + "=0,");
            }
        }

        for (QuantityPart.Size size : QuantityPart.Size.values())
        {
            query.append(getColumnName(Quantity.ComponentPart.Actual, size) + "=");

            if (includePlanned)
            {
                query.append(getColumnName(Quantity.ComponentPart.Planned, size) + ",");
            } else {
                query.append("0,");
            }
        }

        // Drops the trailing comma left by the last assignment; at least one assignment is
        // appended as long as QuantityPart.Size has any constant.
        query.deleteCharAt(query.length()-1);

        _databaseConnection.execRaw(query.toString(), arguments.toArray(new String[0]));
    }

    /**
     * Returns the route's non-canceled stop with the highest ActualSequence, of any type including
     * Unknown, or null when the route has none.
     */
    public Stop retrieveLastStopFromEntireRoute(long routeId)
    {
        String query;
        Cursor cursor = null;
        Stop stop = null;

        try
        {
            query = String.format(Locale.US,
                    "SELECT * FROM %s WHERE %s = %d AND %s = 0 ORDER BY %s DESC LIMIT 1",
                    TABLE_NAME,
                    KEY_InternalRouteId, routeId,
                    KEY_IsCanceled,
                    KEY_ActualSequence);

            cursor = _databaseConnection.rawQuery(query, null);

            if (cursor.moveToFirst() && !cursor.isNull(0))
                stop = getData(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stop;
    }

    /**
     * Pairs each stop's InternalStopId on the route with its two stored server hashes, in no set
     * order. The list is empty when the route has no rows.
     */
    public ArrayList<StopWithOrdersWithLineItemsHash> retrieveStopHashData(long routeId)
    {
        Cursor cursor = null;
        ArrayList<StopWithOrdersWithLineItemsHash> returnStops = null;

        try
        {
            cursor = _databaseConnection.query(TABLE_NAME,
                    new String[] {KEY_InternalStopId, KEY_ServerStopHash, KEY_ServerDetailsHash},
                    KEY_InternalRouteId + " = " + routeId,
                    null, null, null, null);

            returnStops = new ArrayList<>();

            while (cursor.moveToNext())
            {
                StopWithOrdersWithLineItemsHash stop = new StopWithOrdersWithLineItemsHash();

                stop.setInternalStopId(cursor.getInt(0));
                stop.setStopHash(cursor.getInt(1));
                stop.setOrdersWithLineItemsHash(cursor.getInt(2));

                returnStops.add(stop);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return returnStops;
    }

    /**
     * Deletes every row with the stop's internal stop id and reports whether at least one row was
     * removed.
     */
    public boolean deleteByStopId(IStopIdentity stopToDelete)
    {
        return _databaseConnection.delete(TABLE_NAME, KEY_InternalStopId + "=?", new String[]{String.valueOf(stopToDelete.getInternalStopId())}) > 0;
    }

    /**
     * Returns the route's delivery stops not yet arrived together with its pickup stops already
     * arrived, sorted by LocationId rather than sequence. Canceled stops are not filtered out.
     * Both QuantityType values are bound as ordinals.
     */
    public List<Stop> retrieveForInventory(long routeId)
    {
        Cursor cursor = null;
        List<Stop> stops;

        try
        {
            // %3$s and %4$d take the route column and id first, while %1$s and %2$s are reused in
            // both halves of the OR.
            String where = String.format(Locale.US,
                    "%3$s = %4$d AND ((%1$s = ? AND %2$s IS NULL) OR (%1$s = ? AND %2$s IS NOT NULL))",
                    "QuantityType",
                    KEY_ActualArrive,
                    KEY_InternalRouteId, routeId);

            String[] whereArgs = new String[]{
                    String.valueOf(QuantityType.Delivery.ordinal()),
                    String.valueOf(QuantityType.Pickup.ordinal())
            };

            cursor = _databaseConnection.query(TABLE_NAME, null, where, whereArgs, null, null, KEY_LocationId);

            stops = getAll(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stops;

    }

    /**
     * Looks at the next not-departed stop on the route. A group stop expands to every current
     * group stop; otherwise that single stop is returned only when all is true or it has arrived.
     * The result is empty when no stop remains.
     */
    public List<Stop> retrieveCurrentStops(boolean all, long routeId)
    {
        List<Stop> stops = new ArrayList<>();

        Stop next = retrieveNextStop(true, routeId);

        if (next != null)
        {
            if (next.isGroupStop())
            {
                stops = retrieveCurrentGroupStops();
            }
            else if (all || next.isArrived())
            {
                stops.add(next);
            }
        }

        return stops;
    }

    /**
     * A null signature stores -1 as SignatureId; otherwise the signature's key value is stored.
     * The row is matched by internal stop id.
     */
    public void updateSignature(IStopIdentity stop, Signature signature)
    {
        ContentValues values = new ContentValues();

        if (signature != null)
            values.put(KEY_SignatureId, signature.getKey().getValue());
        else
            values.put(KEY_SignatureId, -1L);


        String clause = String.format(Locale.US, "%s = ?", KEY_InternalStopId);
        String[] args = new String[] {String.valueOf(stop.getInternalStopId()) };

        _databaseConnection.update(TABLE_NAME, values, clause, args);
    }

    /**
     * Returns every stop from any route that references the signature id, in sequence order.
     */
    public List<Stop> getStopsWithSignature(long signatureId)
    {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();

        try {
            cursor = _databaseConnection.query(_table, null, "SignatureId=?", new String[] { String.valueOf(signatureId) }, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }finally {
            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    //region Retrieve Helper Method/s
    private List<Stop> retrieveCurrentGroupStops() {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();

        try {
            cursor = _databaseConnection.query(_table, null,
                    KEY_ActualDepart + " IS NULL AND " +
                    KEY_IsCanceled + " = 0 AND " +
                    "(" + KEY_ActualArrive + " IS NOT NULL OR " + KEY_GroupStopPkey + " <> -1)",
                    null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }finally {

            if (cursor != null)
                cursor.close();
        }

        return stops;
    }
    //endregion

    public List<Stop> retrieveStopsInGroup(PrimaryKey groupStopKey, boolean includeUndeliverable)
    {
        Cursor cursor = null;
        List<Stop> stops = new ArrayList<>();

        try {
            String whereClause = KEY_GroupStopPkey + " = " + groupStopKey.getValue();

            if (!includeUndeliverable)
                whereClause = String.format(Locale.US, "%s AND %s = 0", whereClause, KEY_IsUndeliverable);

            cursor = _databaseConnection.query(_table, null, whereClause, null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }finally {

            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Issues one delete per stop and discards each result, so stops with no matching row are
     * passed over.
     */
    public void deleteAll(List<? extends IStopIdentity> stopsToDelete)
    {
        for (IStopIdentity stop: stopsToDelete)
            deleteByStopId(stop);
    }

    /**
     * Returns all of a route's stops except type Unknown, canceled ones included, in sequence
     * order.
     */
    public List<Stop> retrieveAllForRoute(long routeId)
    {
        List<Stop> stops = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            String where = String.format(Locale.US,"%s = %d AND %s != %d",
                    KEY_InternalRouteId, routeId,
                    KEY_Type, StopType.Unknown.toInteger());

            cursor = _databaseConnection.query(_table, null, where, null, null, null, KEY_ActualSequence);

            if (cursor != null)
                stops = getAll(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return stops;
    }

    /**
     * Updates the in-memory stop before writing the flag, so the caller's object and its row agree
     * afterwards.
     */
    public void updateHasContactlessSignature(Stop stop, boolean hasSignature)
    {
        ContentValues values = new ContentValues();

        stop.setHasContactlessSignature(hasSignature);
        putBoolean(values, KEY_Has_Contactless_Signature, hasSignature);

        update(stop.getKey(), values);
    }
}
