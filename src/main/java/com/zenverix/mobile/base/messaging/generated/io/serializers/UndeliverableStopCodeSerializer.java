/*
 * Writes an undeliverable stop code as a nested Region element, followed by code and description
 * strings. This is the same layout that StopCancelCodeSerializer uses.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.UndeliverableStopCode;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class UndeliverableStopCodeSerializer implements IXMLSerializer<UndeliverableStopCode> {
    private static final String REGION_TAG = "Region";
    private static final String CODE_TAG = "Code";
    private static final String DESCRIPTION_TAG = "Description";

    @Override
    public <U extends UndeliverableStopCode> void writeObject(IXMLWriter writer, U code)
            throws XMLSerializerException {
        // The region goes through RegionSerializer, producing a Region element with a single Id
        // child.
        writer.write( null, REGION_TAG, RegionSerializer.class, code.getRegion() );
        writer.writeString( null, CODE_TAG, code.getCode() );
        writer.writeString( null, DESCRIPTION_TAG, code.getDescription() );
    }
}
