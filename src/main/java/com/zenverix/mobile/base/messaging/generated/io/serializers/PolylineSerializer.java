/*
 * Writes a polyline as one Points element, whose content ArrayOfPointSerializer produces from
 * getPoints().
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Polyline;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class PolylineSerializer implements IXMLSerializer<Polyline>
{
    /**
     * This is declared as an instance field, not a static one, but its value is the same constant
     * in every instance.
     */
    private final String POINTS_TAG = "Points";

    @Override
    public <U extends Polyline> void writeObject(IXMLWriter writer, U polyline) throws XMLSerializerException
    {
        writer.write(null, POINTS_TAG, ArrayOfPointSerializer.class, polyline.getPoints());
    }
}
