/*
 * Writes a list of stops as repeated Stop elements in list order, each handled by StopSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfStopSerializer implements IXMLSerializer<java.util.List<Stop>> {
    private static final String STOP_TAG = "Stop";

    @Override
    public <U extends List<Stop>> void writeObject(IXMLWriter xmlWriter, U stops) throws XMLSerializerException {
        // Three stops produce three sibling Stop elements; an empty list produces none.
        for (Stop stop : stops) {
            xmlWriter.write(null, STOP_TAG, StopSerializer.class, stop);
        }
    }

}
