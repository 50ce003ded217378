/*
 * Writes a detailed manifest as two nested elements: first the stops with their orders and line
 * items through ArrayOfStopWithOrdersWithLineItemsSerializer, then the route through
 * RouteSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.ManifestWithDetails;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class ManifestWithDetailsSerializer implements IXMLSerializer<ManifestWithDetails>
{
    private static final String STOPS_WITH_ORDERS_WITH_LINE_ITEMS_TAG = "StopsWithOrdersWithLineItems", ROUTE_TAG = "Route";

    @Override
    public <U extends ManifestWithDetails> void writeObject(IXMLWriter writer, U manifestDetails) throws XMLSerializerException
    {
        // Stops are written before Route here, the same order that ManifestWithStopsSerializer
        // uses.
        writer.write(null, STOPS_WITH_ORDERS_WITH_LINE_ITEMS_TAG, ArrayOfStopWithOrdersWithLineItemsSerializer.class, manifestDetails.getStops());
        writer.write(null, ROUTE_TAG, RouteSerializer.class, manifestDetails.getRoute());
    }
}
