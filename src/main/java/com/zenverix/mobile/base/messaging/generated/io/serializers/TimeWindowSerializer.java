/*
 * Writes a time window as Open and Close date elements.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.TimeWindow;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class TimeWindowSerializer implements IXMLSerializer<TimeWindow> {
    private static final String OPEN_TAG = "Open";
    private static final String CLOSE_TAG = "Close";

    @Override
    public <U extends TimeWindow> void writeObject(IXMLWriter writer, U window)
            throws XMLSerializerException {
        // Both ends go through the writer's date method, and the open value is always written
        // before the close value.
        writer.writeDate(null, OPEN_TAG, window.getOpen());
        writer.writeDate(null, CLOSE_TAG, window.getClose());
    }
}
