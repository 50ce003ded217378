/*
 * Writes a list of service locations as repeated Location elements in list order, each through
 * LocationSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.ServiceLocation;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfLocationSerializer implements IXMLSerializer<java.util.List<ServiceLocation>> {
    private static final String LOCATION_TAG = "Location";

    @Override
    public <U extends List<ServiceLocation>> void writeObject(IXMLWriter xmlWriter, U locations) throws XMLSerializerException {
        // The tag is Location, not ServiceLocation, so that is the name that appears in the XML;
        // an empty list writes nothing.
        for (ServiceLocation location : locations) {
            xmlWriter.write(null, LOCATION_TAG, LocationSerializer.class, location);
        }
    }

}
