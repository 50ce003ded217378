/*
 * Writes a region as a single Id child element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Region;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class RegionSerializer implements IXMLSerializer<Region> {
    private static final String ID_TAG = "Id";

    @Override
    public <U extends Region> void writeObject(IXMLWriter writer, U region)
            throws XMLSerializerException {
        // Used by both stop-code serializers, so a change here alters the Region element they
        // nest.
        writer.writeString(null, ID_TAG, region.getId());
    }
}
