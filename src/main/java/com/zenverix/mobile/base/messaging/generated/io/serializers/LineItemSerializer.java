/*
 * Writes a line item as seven child elements, mixing plain string and long values with nested
 * objects that are handed to other serializers by class: Quantity goes to QuantitySerializer,
 * UserDefinedFields to UserDefinedFieldsSerializer and ServerRouteKey to PrimaryKeySerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class LineItemSerializer implements IXMLSerializer<LineItem>
{
    private static final String QUANTITY_TAG = "Quantity", DESCRIPTOR_TAG = "Descriptor", USER_DEFINED_FIELDS_TAG = "UserDefinedFields",
            LINE_ITEM_ID_TAG = "LineItemId", ORDER_ID_TAG = "OrderId", INTERNAL_STOP_ID_TAG = "InternalStopId", SERVER_ROUTE_KEY_TAG = "ServerRouteKey";

    @Override
    public <U extends LineItem> void writeObject(IXMLWriter writer, U lineItem) throws XMLSerializerException
    {
        // Nested values are passed together with a serializer class rather than an instance, and
        // the writer is left to apply that class under the Quantity tag.
        writer.write(null, QUANTITY_TAG, QuantitySerializer.class, lineItem.getQuantity());
        writer.writeString(null, DESCRIPTOR_TAG, lineItem.getDescriptor());
        writer.write(null, USER_DEFINED_FIELDS_TAG, UserDefinedFieldsSerializer.class, lineItem.getUserDefined());
        writer.writeString(null, LINE_ITEM_ID_TAG, lineItem.getLineItemId());
        writer.writeString(null, ORDER_ID_TAG, lineItem.getOrderId());
        // InternalStopId goes out as a long.
        writer.writeLong(null, INTERNAL_STOP_ID_TAG, lineItem.getInternalStopId());
        writer.write(null, SERVER_ROUTE_KEY_TAG, PrimaryKeySerializer.class, lineItem.getServerRouteKey());
    }
}
