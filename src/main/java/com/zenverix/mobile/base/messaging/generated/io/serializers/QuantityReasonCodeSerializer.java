/*
 * Writes a reason code as a nested Region element from RegionSerializer, followed by the Code and
 * Description strings.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class QuantityReasonCodeSerializer implements IXMLSerializer<QuantityReasonCode>
{
    private static final String REGION_TAG = "Region", CODE_TAG = "Code", DESCRIPTION_TAG = "Description";

    @Override
    public <U extends QuantityReasonCode> void writeObject(IXMLWriter writer, U quantityReasonCode) throws XMLSerializerException
    {
        // Region is an object here and is handed to RegionSerializer, whereas the employee and
        // location identity serializers write Region as a plain string.
        writer.write(null, REGION_TAG, RegionSerializer.class, quantityReasonCode.getRegion());
        writer.writeString(null, CODE_TAG, quantityReasonCode.getCode());
        writer.writeString(null, DESCRIPTION_TAG, quantityReasonCode.getDescription());
    }
}
