/*
 * Writes a list of stops, each carrying its orders and line items, as repeated
 * StopWithOrdersWithLineItems elements, one for each stop, each through
 * StopWithOrdersWithLineItemsSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfStopWithOrdersWithLineItemsSerializer implements IXMLSerializer<java.util.List<StopWithOrdersWithLineItems>> {
    private static final String STOP_WITH_ORDERS_WITH_LINE_ITEMS_TAG = "StopWithOrdersWithLineItems";

    @Override
    public <U extends List<StopWithOrdersWithLineItems>> void writeObject(IXMLWriter xmlWriter, U stopOrdersLineItems) throws XMLSerializerException {
        // List order is kept, and a one-element list such as one from Collections.singletonList
        // produces one element. An empty list writes nothing, and a null list throws
        // NullPointerException.
        for (StopWithOrdersWithLineItems stopWithOrdersWithLineItems : stopOrdersLineItems) {
            xmlWriter.write(null, STOP_WITH_ORDERS_WITH_LINE_ITEMS_TAG, StopWithOrdersWithLineItemsSerializer.class, stopWithOrdersWithLineItems);
        }
    }
}
