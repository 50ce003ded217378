/*
 * Writes a primary key as a single Value element holding a long. LocationSerializer,
 * LineItemSerializer and others nest it under their own key tags.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.PrimaryKey;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class PrimaryKeySerializer implements IXMLSerializer<PrimaryKey>
{
    private static final String VALUE_TAG = "Value";

    @Override
    public <U extends PrimaryKey> void writeObject(IXMLWriter writer, U key) throws XMLSerializerException
    {
        writer.writeLong(null, VALUE_TAG, key.getValue());
    }
}
