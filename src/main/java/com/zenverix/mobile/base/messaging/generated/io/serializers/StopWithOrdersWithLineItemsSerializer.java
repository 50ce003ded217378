/*
 * Writes a stop together with its orders. The orders are written first through the array
 * serializer, followed by the stop itself through StopSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class StopWithOrdersWithLineItemsSerializer implements
        IXMLSerializer<StopWithOrdersWithLineItems> {
    private static final String ORDERS_WITH_LINE_ITEMS_TAG = "OrdersWithLineItems";
    private static final String STOP_TAG = "Stop";

    @Override
    public <U extends StopWithOrdersWithLineItems> void writeObject(IXMLWriter writer, U items)
            throws XMLSerializerException {
        // The orders element comes before the Stop element, so reversing these two calls would
        // change the document order that consumers see.
        writer.write( null, ORDERS_WITH_LINE_ITEMS_TAG, ArrayOfOrderWithLineItemsSerializer.class,
                items.getOrdersWithLineItems());
        writer.write( null, STOP_TAG, StopSerializer.class, items.getStop());
    }
}
