/*
 * Writes a list of points as repeated Point elements in list order, each serialized by
 * PointSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Point;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfPointSerializer implements IXMLSerializer<java.util.List<Point>> {
    private final String POINT_TAG = "Point";

    @Override
    public <U extends List<Point>> void writeObject(IXMLWriter xmlWriter, U points) throws XMLSerializerException {
        
        // Each point becomes its own element with no namespace; an empty list writes nothing.
        for (Point point : points) {
            xmlWriter.write(null, POINT_TAG, PointSerializer.class, point);
        }
        
    }

}
