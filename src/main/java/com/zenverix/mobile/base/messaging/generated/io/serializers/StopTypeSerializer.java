/*
 * Writes a stop type as the text content of the current element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class StopTypeSerializer implements IXMLSerializer<StopType> {
    @Override
    public <U extends StopType> void writeObject(IXMLWriter writer, U type)
            throws XMLSerializerException {
        // A null type writes nothing. Otherwise the string form of the value becomes the element
        // text.
        if (type != null) {
            writer.writeText(String.valueOf(type));
        }
    }
}
