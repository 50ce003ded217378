/*
 * Writes a data-quality value as the text content of the element the caller has already opened,
 * using its toString() form through String.valueOf.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.DataQuality;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class DataQualitySerializer implements IXMLSerializer<DataQuality>
{
    @Override
    public <U extends DataQuality> void writeObject(IXMLWriter writer, U dataQuality) throws XMLSerializerException
    {
        // A null value writes no text at all.
        if (dataQuality != null) {
            writer.writeText(String.valueOf(dataQuality));
        }
    }
}
