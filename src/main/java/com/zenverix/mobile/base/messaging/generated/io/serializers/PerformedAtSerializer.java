/*
 * Writes a PerformedAt value as the text content of the caller's open element, using
 * String.valueOf on the value.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class PerformedAtSerializer implements IXMLSerializer<PerformedAt>
{
    @Override
    public <U extends PerformedAt> void writeObject(IXMLWriter writer, U performedAt) throws XMLSerializerException
    {
        // When the value is null, nothing is written.
        if (performedAt != null) {
            writer.writeText(String.valueOf(performedAt));
        }
    }
}
