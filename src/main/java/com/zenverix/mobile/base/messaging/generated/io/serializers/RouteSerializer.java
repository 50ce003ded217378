/*
 * Serializes a full route into XML child elements in one fixed order. It delegates nested values
 * to other serializers: DateTimeSetSerializer for the four timestamps, LocationSerializer for
 * origin and destination, PrimaryKeySerializer for the server key and UserDefinedFieldsSerializer
 * for custom fields. Plain values go through the writer's typed methods. RouteIdentitySerializer
 * covers only the region, id and date that also appear here.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class RouteSerializer implements IXMLSerializer<Route> {
    private static final String REGION_TAG = "Region";
    private static final String ID_TAG = "Id";
    private static final String DATE_TAG = "Date";
    private static final String USER_DEFINED_FIELDS_TAG = "UserDefinedFields";
    private static final String IS_LOADED_TAG = "IsLoaded";
    private static final String IS_UNLOADED_TAG = "IsUnloaded";
    private static final String LAST_STOP_IS_DESTINATION_TAG = "LastStopIsDestination";
    private static final String PLANNED_DISTANCE_TAG = "PlannedDistance";
    private static final String SERVER_ROUTE_KEY_TAG ="ServerRouteKey";
    private static final String ORIGIN_TAG = "Origin";
    private static final String DESCRIPTION_TAG = "Description";
    private static final String DESTINATION_TAG = "Destination";
    private static final String DEPART_TAG = "Depart";
    private static final String START_TAG = "Start";
    private static final String COMPLETE_TAG = "Complete";
    private static final String ARRIVE_TAG = "Arrive";

    @Override
    public <U extends Route> void writeObject(IXMLWriter writer, U route) throws XMLSerializerException {
        // The timestamps are written in the order Arrive, Complete, Depart, Start, which is not
        // their chronological order. A consumer that reads by position would need the same order.
        writer.write(null, ARRIVE_TAG, DateTimeSetSerializer.class, route.getArrive());
        writer.write(null, COMPLETE_TAG, DateTimeSetSerializer.class, route.getComplete());
        writer.write(null, DEPART_TAG, DateTimeSetSerializer.class, route.getDepart());
        writer.write(null, START_TAG, DateTimeSetSerializer.class, route.getStart());
        writer.writeString(null, DESCRIPTION_TAG, route.getDescription());
        writer.write(null, DESTINATION_TAG, LocationSerializer.class, route.getDestination());
        // The server key sits between Destination and Origin. Moving this line changes where the
        // element appears in the output.
        writer.write(null, SERVER_ROUTE_KEY_TAG, PrimaryKeySerializer.class, route.getServerRouteKey());
        writer.write(null, ORIGIN_TAG, LocationSerializer.class, route.getOrigin());
        writer.writeString(null, REGION_TAG, route.getRegion());
        writer.writeString(null, ID_TAG, route.getId());
        writer.writeDate(null, DATE_TAG, route.getDate());
        // The custom fields are written as nested UserField1 to UserField3 elements.
        writer.write(null, USER_DEFINED_FIELDS_TAG, UserDefinedFieldsSerializer.class, route.getUserDefined());
        writer.writeBoolean(null, IS_LOADED_TAG, route.isLoaded());
        writer.writeBoolean(null, IS_UNLOADED_TAG, route.isUnloaded());
        // This getter uses a get prefix rather than is, but it is still written as a boolean
        // element.
        writer.writeBoolean(null, LAST_STOP_IS_DESTINATION_TAG, route.getLastStopIsDestination());
        // The planned distance is written with the writer's double method, so its text form, such
        // as the decimal digits, comes from the writer.
        writer.writeDouble(null, PLANNED_DISTANCE_TAG, route.getPlannedDistance());
    }
}
