/*
 * Writes a question response type as the text content of the current element.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class ResponseTypeSerializer implements IXMLSerializer<Question.ResponseType> {
    @Override
    public <U extends Question.ResponseType> void writeObject(IXMLWriter writer, U type)
            throws XMLSerializerException {
        // A null type writes no text, leaving any enclosing element without content. Otherwise the
        // value's string form is written.
        if (type != null) {
            writer.writeText(String.valueOf(type));
        }
    }
}
