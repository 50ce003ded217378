/*
 * Serializes a stop into XML child elements in one fixed order. It combines direct writes of ids,
 * sequences, flags, codes and text with delegation to nested serializers: PrimaryKeySerializer for
 * the route key, QuantitySerializer, UserDefinedFieldsSerializer, StopTypeSerializer,
 * LocationSerializer, DateTimeSetSerializer for the three timestamps and TimeWindowSerializer for
 * the two delivery windows and hours. StopWithOrdersWithLineItemsSerializer writes this element
 * after the stop's orders.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class StopSerializer implements IXMLSerializer<Stop> {
    private static final String TYPE_TAG = "Type";
    private static final String IS_CANCELED_TAG = "IsCanceled";
    private static final String CANCEL_CODE_TAG = "CancelCode";
    private static final String IS_UNDELIVERABLE_TAG = "IsUndeliverable";
    private static final String UNDELIVERABLE_CODE_TAG = "UndeliverableCode";
    private static final String PLANNED_DISTANCE_TAG = "PlannedDistance";
    private static final String WAIT_INTERNAL_STOP_ID_TAG="WaitInternalStopId";
    private static final String INSTRUCTIONS_TAG ="Instructions";
    private static final String CONSIGNEE_TAG ="Consignee";
    private static final String HOURS_TAG ="Hours";
    private static final String WINDOW2_TAG ="Window2";
    private static final String WINDOW1_TAG ="Window1";
    private static final String SERVICE_START_TAG ="ServiceStart";
    private static final String ARRIVE_TAG ="Arrive";
    private static final String DEPART_TAG ="Depart";
    private static final String LOCATION_TAG ="Location";
    private static final String ACTUAL_SEQUENCE_TAG ="ActualSequence";
    private static final String PLANNED_SEQUENCE_TAG ="PlannedSequence";
    private static final String QUANTITY_TAG ="Quantity";
    private static final String INTERNAL_STOP_ID_TAG ="InternalStopId";
    private static final String USER_DEFINED_FIELDS_TAG ="UserDefinedFields";
    private static final String SERVER_ROUTE_KEY_TAG ="ServerRouteKey";

    @Override
    public <U extends Stop> void writeObject(IXMLWriter writer, U stop) throws XMLSerializerException {
        // The route key comes first, which links the stop to the route that RouteSerializer writes
        // under the same ServerRouteKey name.
        writer.write(null, SERVER_ROUTE_KEY_TAG, PrimaryKeySerializer.class, stop.getServerRouteKey());
        // The internal stop id is written as a long. The wait stop id further down uses the same
        // writer method.
        writer.writeLong(null, INTERNAL_STOP_ID_TAG, stop.getInternalStopId());
        writer.write(null, QUANTITY_TAG, QuantitySerializer.class, stop.getQuantity());
        writer.write(null, USER_DEFINED_FIELDS_TAG, UserDefinedFieldsSerializer.class, stop.getUserDefined());
        // The stop type is written through StopTypeSerializer as the text content of the Type
        // element, and nothing is written when the type is null.
        writer.write(null, TYPE_TAG, StopTypeSerializer.class, stop.getType());
        writer.writeInteger(null, PLANNED_SEQUENCE_TAG, stop.getPlannedSequence());
        writer.writeInteger(null, ACTUAL_SEQUENCE_TAG, stop.getActualSequence());
        // Each cancel and undeliverable flag is written just before its code. The code is a plain
        // string here, not the nested Region/Code/Description structure that
        // StopCancelCodeSerializer produces.
        writer.writeBoolean(null, IS_CANCELED_TAG, stop.isCanceled());
        writer.writeString(null, CANCEL_CODE_TAG, stop.getCancelCode());
        writer.writeBoolean(null, IS_UNDELIVERABLE_TAG, stop.isUndeliverable());
        writer.writeString(null, UNDELIVERABLE_CODE_TAG, stop.getUndeliverableCode());
        writer.write(null, LOCATION_TAG, LocationSerializer.class, stop.getLocation());
        // Depart is written before Arrive and ServiceStart. The element order follows these calls,
        // not the order of events in time.
        writer.write(null, DEPART_TAG, DateTimeSetSerializer.class, stop.getDepart());
        writer.write(null, ARRIVE_TAG, DateTimeSetSerializer.class, stop.getArrive());
        writer.write(null, SERVICE_START_TAG, DateTimeSetSerializer.class, stop.getServiceStart());
        // Both delivery windows and the opening hours share TimeWindowSerializer, so each is
        // written as Open and Close dates.
        writer.write(null, WINDOW1_TAG, TimeWindowSerializer.class, stop.getWindow1());
        writer.write(null, WINDOW2_TAG, TimeWindowSerializer.class, stop.getWindow2());
        writer.write(null, HOURS_TAG, TimeWindowSerializer.class, stop.getHours());
        writer.writeString(null, CONSIGNEE_TAG, stop.getConsignee());
        writer.writeString(null, INSTRUCTIONS_TAG, stop.getInstructions());
        // The wait stop id is written even when no wait stop applies, using whatever value the
        // getter returns.
        writer.writeLong(null, WAIT_INTERNAL_STOP_ID_TAG, stop.getWaitInternalStopId());
        writer.writeDouble(null, PLANNED_DISTANCE_TAG, stop.getPlannedDistance());
    }
}
