/*
 * Writes a full service location as twelve child elements. The identity fields come first, in the
 * same order LocationIdentitySerializer uses. Next come the name and the nested Address,
 * Coordinate and PhoneNumber objects, each handed to its own serializer, then UserDefinedFields.
 * The last three are DeliveryRadius as a double, LastOrderDate as a date and Url as a string.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class LocationSerializer implements IXMLSerializer<ServiceLocation>
{
    /**
     * The constants are declared in a different order from the writes, and only the sequence of
     * calls in writeObject sets the output order.
     */
    private static final String REGION_TAG = "Region", ID_TAG = "Id", TYPE_TAG = "Type", NAME_TAG = "Name", SERVER_KEY_TAG = "ServerKey",
                                COORDINATE_TAG = "Coordinate", ADDRESS_TAG = "Address", PHONE_NUMBER_TAG = "PhoneNumber",
                                USER_DEFINED_FIELDS_TAG = "UserDefinedFields", DELIVERY_RADIUS_TAG = "DeliveryRadius",
                                LAST_ORDER_DATE_TAG = "LastOrderDate", URL_TAG = "Url";

    @Override
    public <U extends ServiceLocation> void writeObject(IXMLWriter writer, U location) throws XMLSerializerException
    {
        writer.write(null, SERVER_KEY_TAG, PrimaryKeySerializer.class, location.getServerKey());
        writer.writeString(null, REGION_TAG, location.getRegion());
        writer.writeString(null, ID_TAG, location.getId());
        writer.writeString(null, TYPE_TAG, location.getType());
        writer.writeString(null, NAME_TAG, location.getName());
        writer.write(null, ADDRESS_TAG, AddressSerializer.class, location.getAddress());
        // CoordinateSerializer emits Latitude and Longitude as integers under this Coordinate
        // element.
        writer.write(null, COORDINATE_TAG, CoordinateSerializer.class, location.getCoordinate());
        writer.write(null, PHONE_NUMBER_TAG, PhoneNumberSerializer.class, location.getPhoneNumber());
        writer.write(null, USER_DEFINED_FIELDS_TAG, UserDefinedFieldsSerializer.class, location.getUserDefined());
        writer.writeDouble(null, DELIVERY_RADIUS_TAG, location.getDeliveryRadius());
        writer.writeDate(null, LAST_ORDER_DATE_TAG, location.getLastOrderDate());
        writer.writeString(null, URL_TAG, location.getUrl());
    }
}
