/*
 * Writes a quantity reason code type as the text content of the element currently being written.
 */
package com.zenverix.mobile.base.messaging.generated.io.serializers;

import com.zenverix.mobile.base.entities.QuantityReasonCode;
import com.zenverix.mobile.base.messaging.generated.io.IXMLSerializer;
import com.zenverix.mobile.base.messaging.generated.io.IXMLWriter;

public class CodeTypeSerializer implements IXMLSerializer<QuantityReasonCode.CodeType> {

    @Override
    public <U extends QuantityReasonCode.CodeType> void writeObject(IXMLWriter xmlWriter, U codeType) throws XMLSerializerException {
        // A null code type writes no text at all; otherwise the text is the value's toString,
        // which for an enum is the constant's name unless toString is overridden.
        if(codeType != null) {
            xmlWriter.writeText(String.valueOf(codeType));
        }
    }

}
