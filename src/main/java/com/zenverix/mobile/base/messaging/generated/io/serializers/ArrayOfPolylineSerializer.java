/*
 * Writes a list of polylines as repeated Polyline elements in list order, each serialized by
 * PolylineSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Polyline;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfPolylineSerializer implements IXMLSerializer<java.util.List<Polyline>> {
    private final String POLYLINE_TAG = "Polyline";

    @Override
    public <U extends List<Polyline>> void writeObject(IXMLWriter xmlWriter, U polylines) throws XMLSerializerException {
        
        // Five polylines produce five sibling Polyline elements and an empty list produces none;
        // no namespace is used.
        for (Polyline polyline : polylines) {
            xmlWriter.write(null, POLYLINE_TAG, PolylineSerializer.class, polyline);
        }
        
    }

}
