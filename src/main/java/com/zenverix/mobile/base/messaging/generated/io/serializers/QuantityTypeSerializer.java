/*
 * Writes a quantity type, using String.valueOf, as the text of the element the caller opened, such
 * as Type in QuantitySerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.QuantityType;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuantityTypeSerializer implements IXMLSerializer<QuantityType>
{
    @Override
    public <U extends QuantityType> void writeObject(IXMLWriter writer, U quantityType) throws XMLSerializerException
    {
        // Null input produces no text.
        if (quantityType != null) {
            writer.writeText(String.valueOf(quantityType));
        }
    }
}
