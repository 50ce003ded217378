/*
 * Writes a route's identifying fields, namely region, id and date, as child elements.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.RouteIdentity;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class RouteIdentitySerializer implements IXMLSerializer<RouteIdentity> {
    private static final String REGION_TAG = "Region";
    private static final String ID_TAG = "Id";
    private static final String DATE_TAG = "Date";

    @Override
    public <U extends RouteIdentity> void writeObject(IXMLWriter writer, U identity)
            throws XMLSerializerException {
        writer.writeString(null, REGION_TAG, identity.getRegion());
        writer.writeString(null, ID_TAG, identity.getId());
        // The date goes through the writer's date method, so its text format is the writer's
        // choice and not this class's.
        writer.writeDate(null, DATE_TAG, identity.getDate());
    }
}
