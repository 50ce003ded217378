/*
 * Writes a list of alerts as repeated StopDriverAlert elements in list order, each through
 * StopDriverAlertSerializer.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

import java.util.List;

public class ArrayOfStopDriverAlertSerializer implements IXMLSerializer<java.util.List<Alert>> {
    private static final String STOP_DRIVER_ALERT_TAG = "StopDriverAlert";

    @Override
    public <U extends List<Alert>> void writeObject(IXMLWriter xmlWriter, U stopDriverAlerts) throws XMLSerializerException {
        // Every Alert in the list is written under the StopDriverAlert tag with no namespace; an
        // empty list writes nothing.
        for (Alert stopDriverAlert : stopDriverAlerts) {
            xmlWriter.write(null, STOP_DRIVER_ALERT_TAG, StopDriverAlertSerializer.class, stopDriverAlert);
        }
    }

}
