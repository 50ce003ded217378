/*
 * Writes a manifest as a Stops element handled by ArrayOfStopSerializer, followed by a Route
 * element handled by RouteSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class ManifestWithStopsSerializer implements IXMLSerializer<Manifest>
{
    private static final String STOPS_TAG = "Stops", ROUTE_TAG = "Route";

    @Override
    public <U extends Manifest> void writeObject(IXMLWriter writer, U manifest) throws XMLSerializerException
    {
        // A null manifest throws NullPointerException at this getter, before either element is
        // written.
        writer.write(null, STOPS_TAG, ArrayOfStopSerializer.class, manifest.getStops());
        writer.write(null, ROUTE_TAG, RouteSerializer.class, manifest.getRoute());
    }
}
