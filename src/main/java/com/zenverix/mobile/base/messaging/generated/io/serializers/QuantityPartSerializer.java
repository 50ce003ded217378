/*
 * Writes one part of a quantity as three double sizes, Size1 to Size3, read through the
 * QuantityPart.Size selector. A nested ReasonCode element from QuantityReasonCodeSerializer
 * follows them.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuantityPartSerializer implements IXMLSerializer<QuantityPart>
{
    private static final String SIZE1_TAG = "Size1", SIZE2_TAG = "Size2", SIZE3_TAG = "Size3", REASON_CODE_TAG = "ReasonCode";

    @Override
    public <U extends QuantityPart> void writeObject(IXMLWriter writer, U quantityPart) throws XMLSerializerException
    {
        // Each size is fetched with get(Size): Size.One feeds Size1, Two feeds Size2 and Three
        // feeds Size3.
        writer.writeDouble(null, SIZE1_TAG, quantityPart.get(QuantityPart.Size.One));
        writer.writeDouble(null, SIZE2_TAG, quantityPart.get(QuantityPart.Size.Two));
        writer.writeDouble(null, SIZE3_TAG, quantityPart.get(QuantityPart.Size.Three));
        writer.write(null, REASON_CODE_TAG, QuantityReasonCodeSerializer.class, quantityPart.getReasonCode());
    }
}
