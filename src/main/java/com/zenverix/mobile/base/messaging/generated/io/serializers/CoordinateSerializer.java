/*
 * Writes a coordinate as two integer child elements, Latitude then Longitude, through the writer's
 * integer method.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;
import com.zenverix.mobile.base.spatial.Coordinate;

public class CoordinateSerializer implements IXMLSerializer<Coordinate>
{
    private static final String LATITUDE_TAG = "Latitude", LONGITUDE_TAG = "Longitude";

    @Override
    public <U extends Coordinate> void writeObject(IXMLWriter writer, U coordinate) throws XMLSerializerException
    {
        // The coordinate must be non-null, because a null argument throws NullPointerException
        // here before anything is written.
        writer.writeInteger(null, LATITUDE_TAG, coordinate.getLatitude());
        writer.writeInteger(null, LONGITUDE_TAG, coordinate.getLongitude());
    }
}
