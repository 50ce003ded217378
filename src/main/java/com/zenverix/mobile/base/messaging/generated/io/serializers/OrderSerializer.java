/*
 * Writes an order as seven child elements. These are the nested UserDefinedFields and Quantity
 * objects through their serializers, the Descriptor, Instructions and OrderId strings,
 * InternalStopId as a long, and Consignee as a string.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class OrderSerializer implements IXMLSerializer<Order>
{
    /**
     * The constant ORDER_CONSIGNEE_TAG maps to the element name Consignee, and only the element
     * name, not the constant name, appears in the output.
     */
    private static final String USER_DEFINED_FIELDS_TAG = "UserDefinedFields", DESCRIPTOR_TAG = "Descriptor",
            QUANTITY_TAG = "Quantity", INSTRUCTIONS_TAG = "Instructions", ORDER_ID_TAG = "OrderId", ORDER_CONSIGNEE_TAG = "Consignee",
            INTERNAL_STOP_ID_TAG = "InternalStopId";

    @Override
    public <U extends Order> void writeObject(IXMLWriter writer, U order) throws XMLSerializerException
    {
        writer.write(null, USER_DEFINED_FIELDS_TAG, UserDefinedFieldsSerializer.class, order.getUserDefined());
        writer.writeString(null, DESCRIPTOR_TAG, order.getDescriptor());
        writer.write(null, QUANTITY_TAG, QuantitySerializer.class, order.getQuantity());
        writer.writeString(null, INSTRUCTIONS_TAG, order.getInstructions());
        writer.writeString(null, ORDER_ID_TAG, order.getOrderId());
        writer.writeLong(null, INTERNAL_STOP_ID_TAG, order.getInternalStopId());
        // Consignee is written last, after InternalStopId.
        writer.writeString(null, ORDER_CONSIGNEE_TAG, order.getConsignee());
    }
}
