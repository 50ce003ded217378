/*
 * Writes a point as X then Y integer child elements. The class is final, so it cannot be
 * subclassed.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Point;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

final public class PointSerializer implements IXMLSerializer<Point>
{
    private static final String X_TAG = "X", Y_TAG = "Y";

    @Override
    public <U extends Point> void writeObject(IXMLWriter writer, U point) throws XMLSerializerException
    {
        // A null point throws NullPointerException before X is written.
        writer.writeInteger(null, X_TAG, point.getX());
        writer.writeInteger(null, Y_TAG, point.getY());
    }
}
