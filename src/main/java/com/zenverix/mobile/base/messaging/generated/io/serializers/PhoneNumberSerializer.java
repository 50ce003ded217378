/*
 * Writes a phone number as a single ForCall string element taken from getPhoneNumber().
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.PhoneNumber;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class PhoneNumberSerializer implements IXMLSerializer<PhoneNumber>
{
    private static final String FOR_CALL_TAG = "ForCall";

    @Override
    public <U extends PhoneNumber> void writeObject(IXMLWriter writer, U phoneNumber) throws XMLSerializerException
    {
        // A null phone number object throws NullPointerException here rather than being skipped.
        writer.writeString(null, FOR_CALL_TAG, phoneNumber.getPhoneNumber());
    }
}
