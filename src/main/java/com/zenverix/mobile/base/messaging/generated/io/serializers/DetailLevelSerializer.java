/*
 * Writes a detail level as text inside the element the caller already opened, taking the value's
 * toString() result.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class DetailLevelSerializer implements IXMLSerializer<DetailLevel>
{
    @Override
    public <U extends DetailLevel> void writeObject(IXMLWriter writer, U detailLevel) throws XMLSerializerException
    {
        // Null input leaves the element without any text.
        if (detailLevel != null) {
            writer.writeText(String.valueOf(detailLevel));
        }
    }
}
