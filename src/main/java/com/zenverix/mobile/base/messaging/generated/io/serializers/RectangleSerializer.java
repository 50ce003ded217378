/*
 * Writes a rectangle's position and size as four integer child elements.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Rectangle;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class RectangleSerializer implements IXMLSerializer<Rectangle> {
    private static final String HEIGHT_TAG = "Height";
    private static final String WIDTH_TAG = "Width";
    private static final String Y_TAG = "Y";
    private static final String X_TAG = "X";

    @Override
    public <U extends Rectangle> void writeObject(IXMLWriter writer, U rectangle)
            throws XMLSerializerException {
        // The output order is X, Y, Width, Height, set by these calls and not by the order of the
        // constants above.
        writer.writeInteger( null, X_TAG, rectangle.getX() );
        writer.writeInteger( null, Y_TAG, rectangle.getY() );
        writer.writeInteger( null, WIDTH_TAG, rectangle.getWidth() );
        writer.writeInteger( null, HEIGHT_TAG, rectangle.getHeight() );
    }
}
