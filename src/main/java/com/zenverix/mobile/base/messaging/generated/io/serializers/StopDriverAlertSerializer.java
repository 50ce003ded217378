/*
 * Writes a driver alert as a single Text child element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

/**
 * Only the alert text is written. Any other data the alert holds is not included in the output.
 */
public class StopDriverAlertSerializer implements IXMLSerializer<Alert> {
    private static final String TEXT_TAG = "Text";

    @Override
    public <U extends Alert> void writeObject(IXMLWriter writer, U alert)
            throws XMLSerializerException {
        writer.writeString( null, TEXT_TAG, alert.getText() );
    }
}
