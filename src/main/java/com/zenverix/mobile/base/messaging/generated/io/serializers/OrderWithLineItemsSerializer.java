/*
 * Writes an order with its line items as three nested elements, each handed to another serializer:
 * Order to OrderSerializer, LineItems to ArrayOfLineItemSerializer and OrderSignature to
 * VectorImageSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class OrderWithLineItemsSerializer implements IXMLSerializer<OrderWithLineItems>
{
    private static final String ORDER_TAG = "Order", LINE_ITEMS_TAG = "LineItems", ORDER_SIGNATURE_TAG = "OrderSignature";

    @Override
    public <U extends OrderWithLineItems> void writeObject(IXMLWriter writer, U orderWithLineItems) throws XMLSerializerException
    {
        writer.write(null, ORDER_TAG, OrderSerializer.class, orderWithLineItems.getOrder());
        writer.write(null, LINE_ITEMS_TAG, ArrayOfLineItemSerializer.class, orderWithLineItems.getLineItems());
        // The signature is read from getSignature() but written under the OrderSignature tag.
        writer.write(null, ORDER_SIGNATURE_TAG, VectorImageSerializer.class, orderWithLineItems.getSignature());
    }
}
