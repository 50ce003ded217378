/*
 * Writes a list of orders with their line items as repeated OrderWithLineItems elements, one for
 * each order, each passed to OrderWithLineItemsSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfOrderWithLineItemsSerializer implements IXMLSerializer<java.util.List<OrderWithLineItems>> {
    private static final String ORDER_WITH_LINE_ITEMS_TAG = "OrderWithLineItems";

    @Override
    public <U extends List<OrderWithLineItems>> void writeObject(IXMLWriter xmlWriter, U orderWithLineItems) throws XMLSerializerException {
        // Elements follow list order: two orders produce two sibling OrderWithLineItems elements,
        // and an empty list produces none.
        for (OrderWithLineItems orderWithLineItem : orderWithLineItems) {
            xmlWriter.write(null, ORDER_WITH_LINE_ITEMS_TAG, OrderWithLineItemsSerializer.class, orderWithLineItem);
        }
    }
}
